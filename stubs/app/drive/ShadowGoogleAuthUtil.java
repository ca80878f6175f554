// Stand-in for Google Play services' sign-in token service (GoogleAuthUtil; the device's Google services can't be had), as a Robolectric shadow loaded by src/test/resources/robolectric.properties: tokens come from the cloud stand-in (CloudServer).
package app.drive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {

    /** A token of the running cloud stand-in for a Google account of the device; null otherwise. */
    @Implementation
    public static String getToken(Context context, String accountName, String scope) {
        CloudServer cloud = CloudServer.running;
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (cloud != null && account.name.equals(accountName)) {
                return cloud.signIn(accountName);
            }
        }
        return null;
    }
}
