package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.about.MainActivity;
import app.backup.PhotoBackupWorkerTest;
import app.dialogs.FileListDialog;
import app.dialogs.SourcePickerFragment;
import app.explorer.ui.BrowserTestSupport;
import app.explorer.ui.FolderListFragment;

import app.storage.ServerRepository;
import app.util.StartedActivities;
import app.util.TestWait;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.R;
import com.alrinex.fileexplorer.ServerInfo;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** A two-way sync job between two local folders, stored through SyncDao and run as the worker runs it. */
@RunWith(RobolectricTestRunner.class)
public class SyncTransferJobTest {

    @Test
    public void syncsTwoWaysAndFollowsDeletes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File root = Environment.getExternalStorageDirectory();
        File local = new File(SyncPaths.getSyncPath("photos"));
        File remote = new File(root, "Remote");
        TestWait.write(local, "l.txt", "local");
        TestWait.write(new File(remote, "sub"), "r.txt", "remote");

        SyncJob job = new SyncJob();
        job.syncId = UUID.randomUUID().toString();
        job.status = SyncJob.SyncStatus.Initialized;
        job.localServer = new ServerRepository(context).getServerInfo("Local~InternalStorage");
        job.remoteServer = job.localServer;
        job.localFolder = Metadata.createLocal(local.getPath(), true);
        job.remoteFolder = Metadata.createLocal(remote.getPath(), true);
        job.autoSync = true;
        SyncDao dao = new SyncDao(context);
        dao.insertSync(job);

        SyncJob stored = dao.getAutoSyncs().get(0);
        new SyncTransferJob(context, stored).runSync();
        assertEquals(SyncJob.SyncStatus.Success, dao.getSyncStatus(job.syncId));
        assertEquals("local", TestWait.read(new File(remote, "l.txt")));
        assertEquals("remote", TestWait.read(new File(local, "sub/r.txt")));
        assertFalse(new File(remote, "test_1f36ebe4-a6a8-11e8-98d0-529269fb1459.txt").exists());

        assertTrue(new File(remote, "l.txt").delete());
        TestWait.write(local, "n.txt", "new");
        new SyncTransferJob(context, dao.findByLocalFolder("photos")).runSync();
        assertEquals(SyncJob.SyncStatus.Success, dao.getSyncStatus(job.syncId));
        assertFalse(new File(local, "l.txt").exists());
        assertEquals("new", TestWait.read(new File(remote, "n.txt")));

        // Changed on both sides: the newer remote copy wins.
        long now = System.currentTimeMillis();
        TestWait.write(local, "n.txt", "local edit");
        assertTrue(new File(local, "n.txt").setLastModified(now + 10000));
        TestWait.write(remote, "n.txt", "remote edit");
        assertTrue(new File(remote, "n.txt").setLastModified(now + 20000));
        new SyncTransferJob(context, dao.findByLocalFolder("photos")).runSync();
        assertEquals("remote edit", TestWait.read(new File(local, "n.txt")));
    }

    @Rule
    public final StartedActivities activities = new StartedActivities();

    /**
     * From the Storage tab: the Synced folder's New sync makes an auto job with an FTP folder, closed unrun; the row's
     * Info shows it never synced. The worker runs it, and Info on the row shows the run's date.
     */
    @Test
    public void syncWithFtpFolderIsMadeInSyncedFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File home = java.nio.file.Files.createTempDirectory("syncftp").toFile();
        TestWait.write(new File(home, "shared"), "s.txt", "server");
        int port;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        app.ftp.FtpServerController.getInstance().startServer(port, home.getPath(), "", "");
        try {
            ServerInfo ftp = new ServerInfo();
            ftp.setId("sync-ftp");
            ftp.setName("FTP");
            ftp.setProtocol(app.common.StorageProtocol.ProtocolTypeFTP);
            ftp.put("HOST", "127.0.0.1");
            ftp.put("SMB_SERVER_PORT", String.valueOf(port));
            ftp.put("PATH", "/");
            new ServerRepository(context).addServer(ftp);

            MainActivity activity = activities.start(Robolectric.buildActivity(MainActivity.class));
            FragmentManager fm = activity.getSupportFragmentManager();
            FolderListFragment synced = openSynced(activity);
            BrowserTestSupport.action(synced, 11); // New sync
            TestWait.until(() -> fm.findFragmentByTag("SyncSettingFragment") != null);
            View dialog = fm.findFragmentByTag("SyncSettingFragment").requireView();
            dialog.findViewById(app.common.ViewIds.sync_choose_folder).performClick();
            TestWait.until(() -> fm.findFragmentByTag("LocationPickerFragment") != null);
            Field listener = SourcePickerFragment.class.getDeclaredField("listener");
            listener.setAccessible(true);
            app.client.FileClient client = app.client.MetadataHelper.getFileClient(context, ftp);
            for (Metadata m : (java.util.List<Metadata>) client.listFiles(client.getRoot().value).value) {
                if (m.getName().equals("shared")) {
                    ((FileListDialog.PickListener) listener.get(fm.findFragmentByTag("LocationPickerFragment"))).onFilePicked(ftp, m);
                }
            }
            File local = new File(SyncPaths.getSyncPath("shared"));
            TestWait.write(local, "l.txt", "local");
            ((android.widget.CompoundButton) dialog.findViewById(app.common.ViewIds.sync_auto_switch)).setChecked(true);
            dialog.findViewById(app.common.ViewIds.sync_close).performClick();

            // Made and never run: Info shows the folder, the status and no sync time.
            View info = openInfo(fm, synced);
            assertEquals("shared", text(info, app.common.ViewIds2.syncInfoLocalFolder));
            assertEquals(context.getString(app.common.ResourceIdsPrimary.syncStatusInitialized), text(info, app.common.ViewIds2.syncInfoStatus));
            assertEquals("--", text(info, app.common.ViewIds2.syncInfoLastSyncTime));

            // The worker runs the auto job; Info on its row then shows the run's date.
            PhotoBackupWorkerTest.doWork(context, new java.util.ArrayList<>());
            assertEquals("server", TestWait.read(new File(local, "s.txt")));
            assertEquals("local", TestWait.read(new File(home, "shared/l.txt")));
            v4.FileListAdapter listed = BrowserTestSupport.adapter(synced);
            SyncJob job = listed.getItems().get(0).getExtraInfo();
            assertEquals("sync-ftp", job.remoteServer.getId());
            assertEquals(SyncJob.SyncStatus.Success, new SyncDao(context).getSyncStatus(job.syncId));
            ((androidx.fragment.app.DialogFragment) fm.findFragmentByTag("FileInfoFragment")).dismiss();
            activity.getOnBackPressedDispatcher().onBackPressed();
            info = openInfo(fm, openSynced(activity));
            assertEquals(java.text.DateFormat.getDateTimeInstance().format(new SyncDao(context).findByLocalFolder("shared").lastSyncTime),
                    text(info, app.common.ViewIds2.syncInfoLastSyncTime));
        } finally {
            app.ftp.FtpServerController.getInstance().stopServer();
        }
    }

    /** Storage tab, then its Synced tile. */
    private static FolderListFragment openSynced(MainActivity activity) throws InterruptedException {
        FragmentManager fm = activity.getSupportFragmentManager();
        ((BottomNavigationView) activity.findViewById(R.id.main_navigation)).setSelectedItemId(R.id.nav_storage);
        TestWait.until(() -> !(fm.findFragmentById(R.id.fragment_container) instanceof FolderListFragment));
        RecyclerView tiles = fm.findFragmentById(R.id.fragment_container).requireView().findViewById(R.id.rv_all_backups);
        BrowserTestSupport.row(tiles, 4).performClick(); // the Synced tile
        TestWait.until(() -> fm.findFragmentById(R.id.fragment_container) instanceof FolderListFragment);
        return (FolderListFragment) fm.findFragmentById(R.id.fragment_container);
    }

    /** The first row's button, then Info on its menu: the Info sheet's view. */
    private static View openInfo(FragmentManager fm, FolderListFragment folder) throws InterruptedException {
        v4.FileListAdapter listed = BrowserTestSupport.adapter(folder);
        TestWait.until(() -> listed.getItems().size() == 1);
        BrowserTestSupport.row(BrowserTestSupport.list(folder), 0).findViewById(R.id.item_options_g).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(9, 0); // Info
        TestWait.until(() -> fm.findFragmentByTag("FileInfoFragment") != null && fm.findFragmentByTag("FileInfoFragment").getView() != null);
        return fm.findFragmentByTag("FileInfoFragment").requireView();
    }

    private static String text(View view, int id) {
        return ((android.widget.TextView) view.findViewById(id)).getText().toString();
    }
}
