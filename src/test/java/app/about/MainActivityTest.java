package app.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.ListenableWorker;

import com.alrinex.fileexplorer.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftpletcontainer.impl.DefaultFtpletContainer;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.backup.BackupInfo;
import app.backup.BackupRepository;
import app.backup.PhotoBackupWorkerTest;
import app.browse.FavoritesFragment;
import app.common.ViewIds;
import app.common.ViewIds2;
import app.drive.RemoteClientScenario;
import app.explorer.ui.BrowserTestSupport;
import app.explorer.ui.FolderListFragment;
import app.explorer.ui.StorageListFragment;
import app.home.HomeFragment;
import app.prefs.AppPreferences;
import app.serverlist.ServerListFragment;
import app.common.StorageProtocol;
import app.storage.ServerRepository;
import app.sync.SyncDao;
import app.sync.SyncJob;
import app.sync.SyncPaths;
import app.sync.TransferDialogFragment;
import app.util.StartedActivities;
import app.util.TestWait;
import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.fileexplorer.filereaders.music.MusicService;
import com.alrinex.fileexplorer.ui.tv.TvMainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The manifest's launcher starts MainActivity behind the privacy policy, and once that is accepted
 * its navigation reaches each top-level screen; on the Connections tab a connection is tested and opened;
 * runs a killed process left are failed at the process start, before its screens.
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

    /**
     * The connection menu's Test shows the ping and port results for an FTP server on 127.0.0.1, and "Error"
     * as the address of a host that does not resolve.
     */
    @Test
    public void connectionMenuTestsTheServer() throws Exception {
        FtpServer ftp = ftpServer();
        try {
            MainActivity activity = startWithFtpConnection("secret").get();
            View test = testFromMenu(activity);
            BrowserTestSupport.await(() -> "Open".equals(text(test, ViewIds.portStatusId)));
            assertEquals("127.0.0.1", text(test, ViewIds.resolvedAddressId));
            assertTrue(text(test, ViewIds.pingStatusId).matches("\\d+ms"));
            assertEquals(String.valueOf(ftpPort), text(test, ViewIds.portTextId));

            ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ServerTestFragment")).dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            ServerRepository repository = new ServerRepository(activity);
            ServerInfo unknown = repository.getServerInfo("net-ProtocolTypeFTP");
            unknown.put("HOST", "no-such-host.invalid");
            repository.updateServer(unknown);
            activity.refreshServerList();
            View failed = testFromMenu(activity);
            List<String> shown = new ArrayList<>();
            ((TextView) failed.findViewById(ViewIds.resolvedAddressId)).addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                public void afterTextChanged(Editable s) { shown.add(s.toString()); }
            });
            BrowserTestSupport.await(() -> shown.contains("Error"));
            Thread.sleep(200); // any other update of the lookup's comes within it
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("Error"), shown);
        } finally {
            ftp.stop();
        }
    }

    /** The connection row's menu, then its Test: the test's view, before any result is shown. */
    private static View testFromMenu(MainActivity activity) {
        connectionRow(activity).findViewById(ViewIds2.itemMenu).performClick();
        // the item that removes the connection says so
        assertEquals("Remove", ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(ViewIds2.menuRename).getTitle().toString());
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(ViewIds2.menuTest, 0);
        Fragment test;
        while ((test = activity.getSupportFragmentManager().findFragmentByTag("ServerTestFragment")) == null || test.getView() == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return test.getView();
    }

    /**
     * A refused login brings the login prompt (again after the screen turns); the right password entered there,
     * remembered, lists the folder, and the connection opens from the list again without asking.
     */
    @Test
    public void wrongPasswordAsksForLogin() throws Exception {
        FtpServer ftp = ftpServer();
        try {
            ActivityController<MainActivity> main = startWithFtpConnection("wrong");
            connectionRow(main.get()).findViewById(ViewIds2.itemContainer).performClick();
            BrowserTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            ShadowAlertDialog.reset();
            main.recreate();
            assertNull("music stopped on turning", shadowOf(main.get().getApplication()).getNextStoppedService());
            BrowserTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            android.app.AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) login.findViewById(ViewIds2.passwordInput)).setText("secret");
            ((CheckBox) login.findViewById(ViewIds2.rememberCheckBox)).setChecked(true);
            login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MainActivity activity = main.get();
            FolderListFragment folder = (FolderListFragment) activity.getSupportFragmentManager().findFragmentById(ViewIds2.fragmentContainer);
            BrowserTestSupport.await(() -> BrowserTestSupport.names(BrowserTestSupport.adapter(folder)).contains("a.txt"));

            activity.getOnBackPressedDispatcher().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlertDialog.reset();
            connectionRow(activity).findViewById(ViewIds2.itemContainer).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            FolderListFragment again = (FolderListFragment) activity.getSupportFragmentManager().findFragmentById(ViewIds2.fragmentContainer);
            BrowserTestSupport.await(() -> BrowserTestSupport.names(BrowserTestSupport.adapter(again)).contains("a.txt"));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            activity.finish();
            main.pause().stop().destroy();
            assertEquals(MusicService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        } finally {
            ftp.stop();
        }
    }

    private int ftpPort;
    private File ftpHome;

    /** The shared FTP test server, its home holding a.txt. */
    private FtpServer ftpServer() throws Exception {
        File home = ftpHome = Files.createTempDirectory("ftp").toFile();
        Files.write(new File(home, "a.txt").toPath(), new byte[1]);
        DefaultFtpServer server = RemoteClientScenario.ftpServer(home);
        ftpPort = server.getListener("default").getPort();
        return server;
    }

    /** MainActivity's controller from its start, with a saved FTP connection to the server, on the Connections tab. */
    private ActivityController<MainActivity> startWithFtpConnection(String password) {
        ServerInfo server = RemoteClientScenario.server(StorageProtocol.ProtocolTypeFTP, ftpPort, "tester", password, "/");
        new ServerRepository(RuntimeEnvironment.getApplication()).addServer(server);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = activities.start(controller);
        shadowOf(Looper.getMainLooper()).idle();
        acceptPrivacyPolicy(activity);
        reach(activity, R.id.nav_connections, ServerListFragment.class);
        return controller;
    }

    private static View connectionRow(MainActivity activity) {
        RecyclerView list = screen(activity).requireView().findViewById(ViewIds2.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(ViewIds2.itemName);
            if (name != null && "Test ProtocolTypeFTP".contentEquals(name.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row for the FTP connection");
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * A sync job and a backup left Running by an earlier process are failed at the process start,
     * and the job's dialog starts it again. Runs of this process stay Running: that run when the
     * screen turns after the policy was accepted in its dialog, and the worker's run when the phone
     * and TV screens start from their launchers.
     */
    @Test
    public void interruptedRunsCanStartAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DefaultFtpServer ftp = (DefaultFtpServer) ftpServer();
        Semaphore downloading = new Semaphore(0);
        AtomicReference<CompletableFuture<Void>> release = new AtomicReference<>(new CompletableFuture<>());
        ((DefaultFtpletContainer) ftp.getServerContext().getFtpletContainer()).getFtplets().put("hold", new DefaultFtplet() {
            @Override
            public FtpletResult onDownloadStart(FtpSession session, FtpRequest request) {
                downloading.release();
                release.get().completeOnTimeout(null, 20, TimeUnit.SECONDS).join();
                return FtpletResult.DEFAULT;
            }
        });
        try {
            SyncJob job = new SyncJob();
            job.syncId = "interrupted";
            job.status = SyncJob.SyncStatus.Running;
            job.direction = SyncJob.SyncDirection.TwoWays;
            job.autoSync = true;
            job.remoteServer = RemoteClientScenario.server(StorageProtocol.ProtocolTypeFTP, ftpPort, "tester", "secret", "/");
            new ServerRepository(context).addServer(job.remoteServer);
            job.localFolder = Metadata.createLocal(TestWait.write(new File(SyncPaths.getSyncPath("a")), "l.txt", "l").getParent(), true);
            job.remoteFolder = app.client.MetadataHelper.getFileClient(context, job.remoteServer).getRoot().value;
            new SyncDao(context).insertSync(job);
            BackupInfo backup = new BackupInfo();
            backup.status = BackupInfo.BackupStatus.Running;
            backup.remoteServer = job.remoteServer;
            backup.remoteMetadata = job.remoteFolder;
            backup.localMetadata = job.localFolder;
            new BackupRepository(context).insertBackupInfo(backup);

            // The next process start: Android creates the application before any activity.
            ((Application) context).onCreate();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
            MainActivity activity = activities.start(controller);
            shadowOf(Looper.getMainLooper()).idle();
            acceptPrivacyPolicy(activity);
            assertEquals(BackupInfo.BackupStatus.Failure, new BackupRepository(context).getBackupInfoByPath(job.localFolder).status);
            TransferDialogFragment dialog = new TransferDialogFragment(new SyncDao(context).findByLocalFolder("a"), null);
            dialog.show(activity.getSupportFragmentManager(), "SyncSettingFragment");
            TestWait.until(() -> dialog.getView() != null);
            assertEquals(context.getString(R.string.sync_status_failed),
                    ((TextView) dialog.getView().findViewById(R.id.sync_status_text)).getText().toString());
            dialog.getView().findViewById(R.id.sync_action_button).performClick();
            assertTrue(downloading.tryAcquire(20, TimeUnit.SECONDS));
            dialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            controller.recreate();
            assertEquals(SyncJob.SyncStatus.Running, new SyncDao(context).getSyncStatus("interrupted"));
            release.getAndSet(new CompletableFuture<>()).complete(null);
            TestWait.until(() -> new SyncDao(context).getSyncStatus("interrupted") == SyncJob.SyncStatus.Success);
            assertEquals("l", TestWait.read(new File(ftpHome, "l.txt")));
            assertTrue(new File(SyncPaths.getSyncPath("a"), "a.txt").exists());

            Files.write(new File(ftpHome, "b.txt").toPath(), "b".getBytes());
            CompletableFuture<ListenableWorker.Result> worker =
                    CompletableFuture.supplyAsync(() -> PhotoBackupWorkerTest.doWork(context, new ArrayList<>()));
            assertTrue(downloading.tryAcquire(20, TimeUnit.SECONDS));
            activities.start(Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, MainActivity.class)));
            activities.start(Robolectric.buildActivity(TvMainActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setClass(context, TvMainActivity.class)));
            assertEquals(SyncJob.SyncStatus.Running, new SyncDao(context).getSyncStatus("interrupted"));
            release.get().complete(null);
            assertEquals(ListenableWorker.Result.success(), worker.get(30, TimeUnit.SECONDS));
            assertEquals(SyncJob.SyncStatus.Success, new SyncDao(context).getSyncStatus("interrupted"));
            assertEquals("b", TestWait.read(new File(SyncPaths.getSyncPath("a"), "b.txt")));
        } finally {
            release.get().complete(null);
            ftp.stop();
        }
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
