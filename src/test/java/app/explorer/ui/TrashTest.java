package app.explorer.ui;

import static app.explorer.ui.BrowserTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.DatabaseUtils;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.R;
import com.alrinex.fileexplorer.ServerInfo;

import app.about.MainActivity;
import app.common.StorageProtocol;
import app.prefs.StoragePaths;
import app.storage.DatabaseHelper;

import java.io.File;

import org.apache.commons.io.FileUtils;
import app.util.StartedActivities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Job 6: delete to trash, list the trash and restore; empty the trash. */
@RunWith(RobolectricTestRunner.class)
public class TrashTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    @Test
    public void deleteToTrashAndRestore() throws Exception {
        File dir = folder("trashme", "one.txt", "two.txt");
        Host host = host(activities);
        ServerInfo server = internalStorage(host);
        FolderListFragment fragment = open(host, server, Metadata.createLocal(dir.getPath(), true));
        v4.FileListAdapter adapter = adapter(fragment);
        await(() -> adapter.getItems().size() == 2);

        action(fragment, FolderListFragment.ACTION_SELECT_ALL);
        action(fragment, FolderListFragment.ACTION_DELETE);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !new File(dir, "one.txt").exists() && adapter.getItems().isEmpty());
        TrashDatabase db = new TrashDatabase(host);
        assertEquals(2, db.loadAll().size());

        // the trash view lists both; restore puts them back
        Metadata trash = new Metadata();
        trash.setServerId("Local~InternalStorage");
        trash.setProtocolType(StorageProtocol.ProtocolTypeLocal);
        trash.setRawPath("$Owlfiles Trash ID$");
        trash.setFolder(true);
        host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        FolderListFragment trashView = open(host, server, trash);
        assertTrue(trashView.inTrash);
        v4.FileListAdapter trashAdapter = adapter(trashView);
        await(() -> trashAdapter.getItems().size() == 2);
        action(trashView, FolderListFragment.ACTION_SELECT_ALL);
        action(trashView, FolderListFragment.ACTION_RESTORE);
        await(() -> new File(dir, "one.txt").exists() && new File(dir, "two.txt").exists() && db.loadAll().isEmpty());
    }

    /** From MainActivity: a file of Download goes to the trash; the Trash tile's menu empties it. */
    @Test
    public void emptyTrashFromTheStorageTiles() throws Exception {
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        FileUtils.write(new File(download, "old.txt"), "old", "UTF-8");
        FolderListFragment folder = CreateItemsTest.openDownload(activities, 1);
        MainActivity activity = (MainActivity) folder.requireActivity();
        action(folder, FolderListFragment.ACTION_SELECT_ALL);
        action(folder, FolderListFragment.ACTION_DELETE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !new File(download, "old.txt").exists() && adapter(folder).getItems().isEmpty());
        assertEquals(1, new TrashDatabase(activity).loadAll().size());

        activity.getOnBackPressedDispatcher().onBackPressed();
        await(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        RecyclerView tiles = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).requireView().findViewById(R.id.rv_all_backups);
        row(tiles, tiles.getAdapter().getItemCount() - 1).performLongClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_empty_trash, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File trash = new File(StoragePaths.getVolumeTrashPath(activity, "Local~InternalStorage"));
        await(() -> DatabaseUtils.queryNumEntries(new DatabaseHelper(activity).getReadableDatabase(), "trash_bin_2") == 0);
        assertEquals(0, trash.list().length);
    }
}
