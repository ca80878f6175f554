package app.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.alrinex.fileexplorer.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.browse.FavoritesFragment;
import app.explorer.ui.StorageListFragment;
import app.home.HomeFragment;
import app.prefs.AppPreferences;
import app.serverlist.ServerListFragment;
import app.common.StorageProtocol;
import app.storage.ServerRepository;
import app.util.StartedActivities;
import com.alrinex.fileexplorer.ServerInfo;

/**
 * The manifest's launcher starts MainActivity behind the privacy policy, and once that is accepted
 * its navigation reaches each top-level screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensFourScreens() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo resolved = context.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);

        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                launcher.setClassName(context, resolved.activityInfo.name))) {
            MainActivity activity = controller.setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen(activity) instanceof HomeFragment);
            acceptPrivacyPolicy(activity);

            BottomNavigationView navigation = activity.findViewById(R.id.main_navigation);
            assertEquals(4, navigation.getMenu().size());
            reach(activity, R.id.nav_storage, StorageListFragment.class);
            reach(activity, R.id.nav_connections, ServerListFragment.class);
            reach(activity, R.id.nav_favorites, FavoritesFragment.class);
            reach(activity, R.id.nav_home, HomeFragment.class);
        }
    }

    @Rule
    public final StartedActivities activities = new StartedActivities();

    /** The Google account chosen in the picker (request 1003) becomes a Drive connection. */
    @Test
    public void pickedGoogleAccountIsSaved() {
        MainActivity activity = activities.start(Robolectric.buildActivity(MainActivity.class));
        Intent picker = new Intent("test.CHOOSE_ACCOUNT");
        activity.startActivityForResult(picker, 1003);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "someone@example.com"));
        ServerInfo saved = null;
        for (ServerInfo s : new ServerRepository(activity).getAllServers()) {
            if ("someone@example.com".equals(s.getName())) saved = s;
        }
        assertEquals(StorageProtocol.ProtocolTypeGoogleDrive, saved.getProtocol());
        assertEquals("someone@example.com", saved.getExtras().get("GDRIVE_USER_ID_KEY"));
    }

    /** The first start shows the privacy policy; its accept button stores version 1 and closes it. */
    public static void acceptPrivacyPolicy(AppCompatActivity activity) {
        DialogFragment privacy = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PrivacyFragment");
        assertTrue(privacy instanceof PrivacyFragment && privacy.getDialog().isShowing());
        ((AlertDialog) privacy.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppPreferences.getIntPref(activity, "PRIVACY_POLICY_VERSION_KEY"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PrivacyFragment"));
    }

    private static void reach(MainActivity activity, int itemId, Class<? extends Fragment> type) {
        View item = activity.findViewById(itemId);
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = screen(activity);
        assertTrue(type.getSimpleName() + " expected, got " + shown, type.isInstance(shown));
        assertTrue(shown.isResumed() && shown.getView() != null && shown.getView().isShown());
        assertEquals(itemId, ((BottomNavigationView) activity.findViewById(R.id.main_navigation)).getSelectedItemId());
    }

    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
