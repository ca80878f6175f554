package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.about.MainActivity;
import app.about.MainActivityTest;
import app.about.ScreensTest;
import app.explorer.ui.BrowserTestSupport;
import app.promo.AccountServer;
import app.promo.ApiClient;
import app.promo.PurchaseHelper;
import app.storage.SettingsStore;
import app.util.StartedActivities;
import app.util.TestWait;

import com.alrinex.fileexplorer.R;
import com.alrinex.fileexplorer.purchase.account.AppleSignInActivity;
import com.alrinex.fileexplorer.purchase.account.QrcodeScannerActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-in and the account screen from MainActivity's start, against the account stand-in (AccountServer). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    private AccountServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = new AccountServer("owner@example.com", "s3cret").pointClient();
    }

    @After
    public void stop() {
        server.close();
    }

    /** The browser's and Google's sign-in sign in at level 0: gates and licence calls stay refused; Log out signs out. */
    @Test
    public void signInKeepsGatesAndLogsOut() throws Exception {
        MainActivity activity = main();
        signInWithBrowser(activity, "Phone");
        assertEquals("owner@example.com", new SettingsStore(context).getSetting("OWLFILES_ACCOUNT_EMAIL"));
        long owner = AccountUtils.getAccountId(context);

        View account = openAccount(activity);
        assertEquals("owner@example.com", text(account, R.id.accountNameText));
        assertEquals(activity.getString(R.string.memberLevelFree), text(account, R.id.memberLevelText));
        assertEquals(0, AccountUtils.getMemberLevel(context));
        assertNull(PurchaseHelper.fetchCoupon(context));
        account.findViewById(R.id.logoutButton).performClick();
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestWait.until(() -> !AccountUtils.isLoggedIn(context) && fm(activity).findFragmentByTag("AccountInfoFragment") == null);

        // Google's account picker hands its result back for request 10001.
        home(activity);
        ScreensTest.tap(activity, R.string.seventhMenuItemLabel); // Sign in
        View login = fm(activity).findFragmentByTag("AccountLoginFragment").requireView();
        login.findViewById(R.id.googleSignInButton).performClick();
        pickGoogleAccount(activity, "g-77", "pat@example.net");
        TestWait.until(() -> AccountUtils.isLoggedIn(context) && fm(activity).findFragmentByTag("AccountLoginFragment") == null);
        assertEquals("pat@example.net", new SettingsStore(context).getSetting("OWLFILES_ACCOUNT_EMAIL"));
        assertNotEquals(owner, AccountUtils.getAccountId(context));

        // Signed in at level 0, Photo backup still asks for a purchase.
        ScreensTest.tap(activity, R.string.fifthMenuItemLabel);
        assertTrue(fm(activity).findFragmentByTag("PurchaseFragment") != null);
        assertFalse(PurchaseHelper.isAccountBound(context));
    }

    /** The account screen's Google and Apple rows connect and disconnect the account; Weixin is not installed. */
    @Test
    public void connectsGoogleAndApple() throws Exception {
        MainActivity activity = main();
        signInWithBrowser(activity, "Phone");
        View account = openAccount(activity);
        String connect = activity.getString(R.string.connect);
        String disconnect = activity.getString(R.string.disconnect);
        assertEquals(connect, text(account, R.id.googleConnectButton));

        account.findViewById(R.id.googleConnectButton).performClick();
        pickGoogleAccount(activity, "g-88", "owner@gmail.example");
        TestWait.until(() -> disconnect.equals(text(account, R.id.googleConnectButton)));
        account.findViewById(R.id.appleConnectButton).performClick();
        returnFromBrowser(activity);
        TestWait.until(() -> disconnect.equals(text(account, R.id.appleConnectButton)));

        account.findViewById(R.id.googleConnectButton).performClick();
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestWait.until(() -> connect.equals(text(account, R.id.googleConnectButton)));
        assertEquals(disconnect, text(account, R.id.appleConnectButton));

        account.findViewById(R.id.weixinConnectButton).performClick();
        assertEquals(activity.getString(R.string.weixinNotInstalledMessage), String.valueOf(shadowOf(shownDialog()).getMessage()));
    }

    /** While the QR dialog polls, a signed-in device's scan of its code signs the dialog's device in. */
    @Test
    public void qrCodeScannedByDeviceSignsIn() throws Exception {
        MainActivity activity = main();
        ScreensTest.tap(activity, R.string.seventhMenuItemLabel); // Sign in
        fm(activity).findFragmentByTag("AccountLoginFragment").requireView().findViewById(R.id.qrcodeSignInButton).performClick();
        TestWait.until(() -> fm(activity).findFragmentByTag("QrcodeShowFragment") != null);
        Fragment qr = fm(activity).findFragmentByTag("QrcodeShowFragment");
        Field token = QrCodeDialogFragment.class.getDeclaredField("token");
        token.setAccessible(true);
        TestWait.until(() -> !"".equals(read(token, qr)));

        // The scanning device, signed in as the owner, scans the code shown.
        Map<String, String> form = new HashMap<>();
        form.put("cred", server.authorize("owner@example.com", "s3cret"));
        form.put("host", "Tablet");
        form.put("viaapp", "OFANDROID");
        new LoginDialogFragment().saveLoginInfo(context, ApiClient.request(context, "/ws/applelogin", form));
        String scanner = AccountUtils.getAccessToken(context);
        QrcodeScannerActivity scan = activities.start(Robolectric.buildActivity(QrcodeScannerActivity.class));
        scan.handleResult(new Result("http://owlfiles/qrcode?tk=" + read(token, qr) + "&from=OFANDROID&cn=0", null, null, BarcodeFormat.QR_CODE));
        TestWait.until(scan::isFinishing);
        TestWait.until(() -> fm(activity).findFragmentByTag("QrcodeShowFragment") == null);
        assertTrue(AccountUtils.isLoggedIn(context));
        assertNotEquals(scanner, AccountUtils.getAccessToken(context));
        assertEquals("owner@example.com", new SettingsStore(context).getSetting("OWLFILES_ACCOUNT_EMAIL"));
    }

    /**
     * Manage devices and Delete account ask the password. A revoked device is signed out at its next start; a
     * wrong password is refused with the server's message; the right one deletes the account after the countdown.
     */
    @Test
    public void devicesAndDeleteAccount() throws Exception {
        MainActivity activity = main();
        signInWithBrowser(activity, "Old phone");
        String oldPhone = AccountUtils.getAccessToken(context);
        signInWithBrowser(activity, "Phone");
        String phone = AccountUtils.getAccessToken(context);
        long owner = AccountUtils.getAccountId(context);

        View account = openAccount(activity);
        account.findViewById(R.id.manageDeviceButton).performClick();
        password("s3cret");
        TestWait.until(() -> fm(activity).findFragmentByTag("ManageDeviceFragment") != null);
        RecyclerView list = fm(activity).findFragmentByTag("ManageDeviceFragment").requireView().findViewById(R.id.DEVICE_LIST);
        TestWait.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        View old = BrowserTestSupport.row(list, 0);
        assertEquals("Old phone", text(old, R.id.HOST_NAME));
        old.findViewById(R.id.BUTTON).performClick();
        TestWait.until(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Phone", text(BrowserTestSupport.row(list, 0), R.id.HOST_NAME));
        fm(activity).findFragmentByTag("ManageDeviceFragment").requireView().findViewById(R.id.CLOSE).performClick();

        // The old phone's next start checks its token and signs it out.
        new SettingsStore(context).setSetting("OWLFILES_ACCESS_TOKEN", oldPhone);
        activities.start(Robolectric.buildActivity(MainActivity.class));
        TestWait.until(() -> !AccountUtils.isLoggedIn(context));
        // The phone again.
        new SettingsStore(context).setSetting("OWLFILES_ACCESS_TOKEN", phone);
        new SettingsStore(context).setLongSetting("OWLFILES_ACCOUNT_ID", owner);

        account.findViewById(R.id.deleteAccountButton).performClick();
        password("wrong");
        AlertDialog refused = shownDialog();
        assertEquals("Wrong password", String.valueOf(shadowOf(refused).getMessage()));
        assertNull(fm(activity).findFragmentByTag("DeleteAccountFragment"));
        refused.dismiss();
        account.findViewById(R.id.deleteAccountButton).performClick();
        password("s3cret");
        TestWait.until(() -> fm(activity).findFragmentByTag("DeleteAccountFragment") != null);
        View delete = fm(activity).findFragmentByTag("DeleteAccountFragment").requireView();
        assertFalse(delete.findViewById(R.id.deleteConfirmButton).isEnabled());
        Thread.sleep(12000);
        TestWait.until(() -> delete.findViewById(R.id.deleteConfirmButton).isEnabled());
        delete.findViewById(R.id.deleteConfirmButton).performClick();
        TestWait.until(() -> !AccountUtils.isLoggedIn(context) && fm(activity).findFragmentByTag("AccountInfoFragment") == null);
        assertNull(server.authorize("owner@example.com", "s3cret"));
    }

    private MainActivity main() {
        MainActivity activity = activities.start(Robolectric.buildActivity(MainActivity.class));
        MainActivityTest.acceptPrivacyPolicy(activity);
        return activity;
    }

    /**
     * Sign in, then "Sign in with browser" on a device of this name; the browser's sign-in page signs the owner
     * in and hands its return address to AppleSignInActivity.
     */
    private void signInWithBrowser(MainActivity activity, String device) throws Exception {
        // This process stands for each device in turn: one not yet signed in.
        Settings.Global.putString(context.getContentResolver(), Settings.Global.DEVICE_NAME, device);
        AccountUtils.clearAccount(context);
        home(activity);
        ScreensTest.tap(activity, R.string.seventhMenuItemLabel);
        fm(activity).findFragmentByTag("AccountLoginFragment").requireView().findViewById(R.id.webSignInButton).performClick();
        returnFromBrowser(activity);
        TestWait.until(() -> AccountUtils.isLoggedIn(context) && fm(activity).findFragmentByTag("AccountLoginFragment") == null);
    }

    private static void home(MainActivity activity) {
        ((BottomNavigationView) activity.findViewById(R.id.main_navigation)).setSelectedItemId(R.id.nav_home);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The browser opened on the sign-in page: the owner signs in there, and the page's return goes to AppleSignInActivity. */
    private void returnFromBrowser(MainActivity activity) {
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        Uri back = Uri.parse("com.alrinex.fileexplorer://signin?cred=" + server.authorize("owner@example.com", "s3cret"));
        activities.start(Robolectric.buildActivity(AppleSignInActivity.class, new Intent(Intent.ACTION_VIEW, back)));
    }

    /** Google's account picker, opened for request 10001, hands back the account picked. */
    private static void pickGoogleAccount(MainActivity activity, String id, String email) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        GoogleSignInAccount picked = GoogleSignInAccount.zaa(id, null, email, null, null, null, null,
                Long.MAX_VALUE / 2000, id, new HashSet<>());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", picked));
    }

    /** The Storage tab's account button: the account screen, once loaded. */
    private View openAccount(MainActivity activity) throws Exception {
        ((BottomNavigationView) activity.findViewById(R.id.main_navigation)).setSelectedItemId(R.id.nav_storage);
        TestWait.until(() -> activity.findViewById(R.id.backup_toolbar) != null);
        Toolbar toolbar = activity.findViewById(R.id.backup_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        TestWait.until(() -> fm(activity).findFragmentByTag("AccountInfoFragment") != null
                && !text(fm(activity).findFragmentByTag("AccountInfoFragment").requireView(), R.id.accountNameText).isEmpty());
        return fm(activity).findFragmentByTag("AccountInfoFragment").requireView();
    }

    /** Answers the password prompt. */
    private static void password(String password) throws Exception {
        AlertDialog prompt = shownDialog();
        ((EditText) shadowOf(prompt).getView()).setText(password);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The dialog shown last, once it shows. */
    private static AlertDialog shownDialog() throws Exception {
        TestWait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static FragmentManager fm(MainActivity activity) {
        return activity.getSupportFragmentManager();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String read(Field field, Object owner) {
        try {
            return (String) field.get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
