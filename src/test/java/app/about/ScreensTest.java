package app.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.R;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.fileexplorer.filereaders.music.MusicPlayerActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import account.LoginDialogFragment;
import app.browse.FavoritesFragment;
import app.common.ViewIds2;
import app.dialog2.NetDiagFragment;
import app.dialog2.WakeOnLanDialog;
import app.dialog3.SettingsMenuDialog;
import app.dialogs.ChoiceSheetFragment;
import app.dialogs.LocalFilePickerFragment;
import app.explorer.ui.FileInfoDialog;
import app.explorer.ui.FileSearchDialog;
import app.explorer.ui.FolderListFragment;
import app.explorer.ui.StorageListFragment;
import app.home.HomeFragment;
import app.home.ServerSettingsFragment;
import app.nearby.NearbyReceiveDialog;
import app.serverlist.ServerListFragment;
import app.storage.ServerRepository;
import app.transfer.TransferListDialog;

/** Each top-level screen of MainActivity, and what each item of the Home tools grid opens, shows; recreated sheets close. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void screensAndHomeToolsShow() {
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission.MANAGE_EXTERNAL_STORAGE");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            idle();
            MainActivityTest.acceptPrivacyPolicy(activity);

            screen(activity, R.id.nav_storage, StorageListFragment.class);
            screen(activity, R.id.nav_connections, ServerListFragment.class);
            screen(activity, R.id.nav_favorites, FavoritesFragment.class);
            screen(activity, R.id.nav_home, HomeFragment.class);

            dialog(activity, R.string.firstMenuItemLabel, SettingsMenuDialog.class);
            dialog(activity, R.string.secondMenuItemLabel, TransferListDialog.class);
            tap(activity, R.string.thirdMenuItemLabel);
            Intent player = shadowOf(activity).getNextStartedActivity();
            if (player == null) { // no playlist has played yet: an error says so
                assertTrue(ShadowDialog.getLatestDialog().isShowing());
                ShadowDialog.getLatestDialog().dismiss();
            } else {
                assertEquals(MusicPlayerActivity.class.getName(), player.getComponent().getClassName());
            }
            tap(activity, R.string.fourthMenuItemLabel);
            Fragment folder = activity.getSupportFragmentManager().findFragmentById(ViewIds2.fragmentContainer);
            assertTrue(folder instanceof FolderListFragment && folder.requireView().isShown());
            // the tile is labelled with the folder it opens
            assertEquals(activity.getString(R.string.fourthMenuItemLabel), ((FolderListFragment) folder).folderMetadata.getName());
            activity.getOnBackPressedDispatcher().onBackPressed();
            idle();
            dialog(activity, R.string.fifthMenuItemLabel, LoginDialogFragment.class); // backup needs a bound account
            tap(activity, R.string.sixthMenuItemLabel);
            assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
            dialog(activity, R.string.seventhMenuItemLabel, LoginDialogFragment.class);

            dialog(activity, R.string.sendFiles, LocalFilePickerFragment.class);
            dialog(activity, R.string.receiveFiles, NearbyReceiveDialog.class);
            dialog(activity, R.string.builtInServer, ServerSettingsFragment.class);
            tap(activity, R.string.takePhoto);
            Intent capture = shadowOf(activity).getNextStartedActivity();
            assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
            dialog(activity, R.string.networkDiagnostics, NetDiagFragment.class);
            dialog(activity, R.string.wakeOnLan, WakeOnLanDialog.class);
        }
    }

    /** Sheets and dialogs that the system recreates without the data they were given close, and the screen stays. */
    @Test
    public void recreatedSheetsClose() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            ServerInfo local = new ServerRepository(activity).getServerInfo("Local~InternalStorage");
            Metadata folder = Metadata.createLocal(Environment.getExternalStorageDirectory().getPath(), true);
            ChoiceSheetFragment choices = new ChoiceSheetFragment();
            choices.setItems(new ArrayList<>());
            choices.setListener((type, choice) -> { });
            choices.show(activity.getSupportFragmentManager(), "ChoiceSheetFragment");
            FileInfoDialog info = new FileInfoDialog();
            info.setMetadata(folder);
            info.setServerInfo(local);
            info.show(activity.getSupportFragmentManager(), "FileInfoDialog");
            FileSearchDialog search = new FileSearchDialog();
            search.serverInfo = local;
            search.selectedMetadata = folder;
            search.metadataList = new ArrayList<>();
            search.show(activity.getSupportFragmentManager(), "SearchFragment");
            idle();

            controller.recreate();
            idle();
            for (String tag : new String[] {"ChoiceSheetFragment", "FileInfoDialog", "SearchFragment"}) {
                assertNull(tag, controller.get().getSupportFragmentManager().findFragmentByTag(tag));
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void screen(MainActivity activity, int item, Class<? extends Fragment> type) {
        activity.findViewById(item).performClick();
        idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(type.isInstance(shown) && shown.requireView().isShown());
    }

    /** Taps the Home grid item with this label, which must open a dialog of this type; then closes it. */
    private static void dialog(MainActivity activity, int label, Class<? extends DialogFragment> type) {
        tap(activity, label);
        DialogFragment shown = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                shown = (DialogFragment) f;
            }
        }
        assertNotNull(type.getSimpleName(), shown);
        Dialog dialog = shown.requireDialog();
        assertTrue(dialog.isShowing() && dialog.getWindow().getDecorView().isShown());
        shown.dismiss();
        idle();
    }

    /** Taps the Home grid item with this label. */
    public static void tap(MainActivity activity, int label) {
        String text = activity.getString(label);
        RecyclerView grid = activity.findViewById(ViewIds2.recyclerView);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 5000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            TextView name = item.findViewById(ViewIds2.itemLabel);
            if (name != null && text.contentEquals(name.getText())) {
                item.findViewById(ViewIds2.itemLayout).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + text + " in the Home grid");
    }
}
