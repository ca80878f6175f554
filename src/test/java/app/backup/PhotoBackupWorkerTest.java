package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.widget.Button;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import app.about.MainActivity;
import app.backup2.BackupScheduler;
import app.common.ResourceIdsPrimary;
import app.common.ViewIds2;
import app.dialogs.FileListDialog;
import app.dialogs.SourcePickerFragment;
import app.storage.ServerRepository;
import app.util.StartedActivities;
import app.util.TestWait;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.fileexplorer.filetransfer.workers.BackgroundWorker;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The all-photos backup to a local folder, run by the periodic worker as WorkManager would run it;
 * and the backup dialog's new task.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoBackupWorkerTest {

    @Test
    public void workerBacksUpPhotos() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        TestWait.write(new File(dcim, "Camera"), "p1.jpg", "photo1");
        TestWait.write(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "p2.png", "photo2");
        File target = new File(Environment.getExternalStorageDirectory(), "Backup");
        target.mkdirs();

        BackupInfo info = new BackupInfo();
        info.status = BackupInfo.BackupStatus.Initialized;
        info.localMetadata = BackupInfo.createAllPhotosMetadata();
        info.remoteServer = new ServerRepository(context).getServerInfo("Local~InternalStorage");
        info.remoteMetadata = Metadata.createLocal(target.getPath(), true);
        info.enableAutoBackup = true;
        BackupRepository repo = new BackupRepository(context);
        // A task whose server was removed since is passed over, and the next one still runs.
        BackupInfo orphan = (BackupInfo) info.clone();
        orphan.remoteServer = (ServerInfo) info.remoteServer.clone();
        orphan.remoteServer.setId("removed");
        orphan.localMetadata = Metadata.createLocal(dcim.getPath(), true);
        repo.insertBackupInfo(orphan);
        repo.insertBackupInfo(info);

        // Scheduling needs a bound account; unbound, nothing is enqueued.
        BackupScheduler scheduler = new BackupScheduler(context);
        scheduler.schedule();
        assertNull(scheduler.getWorkInfo());

        List<Data> progress = new ArrayList<>();
        ListenableWorker.Result result = doWork(context, progress);
        assertEquals(ListenableWorker.Result.success(), result);
        assertEquals("photo1", TestWait.read(new File(target, "DCIM/Camera/p1.jpg")));
        assertEquals("photo2", TestWait.read(new File(target, "Pictures/p2.png")));
        assertEquals(2, progress.size());
        assertEquals(BackupInfo.BackupStatus.Success, repo.getAllBackupInfos().get(0).status);
        assertTrue(repo.getFileBackup(new File(dcim, "Camera/p1.jpg").getPath(), repo.getAllBackupInfos().get(0).id) != null);
    }

    /** BackgroundWorker.doWork as WorkManager runs it; the progress it reports is added to progress. */
    public static ListenableWorker.Result doWork(Context context, List<Data> progress) {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Executors.newSingleThreadExecutor(), null, null,
                (ctx, id, data) -> {
                    progress.add(data);
                    SettableFuture<Void> done = SettableFuture.create();
                    done.set(null);
                    return done;
                }, null);
        return new BackgroundWorker(context, params).doWork();
    }

    @Rule
    public final StartedActivities activities = new StartedActivities();

    /** A new task made in the backup dialog offers to start, and switched to auto there is still auto when the dialog opens again. */
    @Test
    public void newTaskSwitchedToAutoStaysAuto() throws Exception {
        MainActivity activity = activities.start(Robolectric.buildActivity(MainActivity.class));
        FragmentManager fm = activity.getSupportFragmentManager();
        Metadata folder = Metadata.createLocal(new File(Environment.getExternalStorageDirectory(), "Docs").getPath(), true);
        TaskDialogFragment dialog = new TaskDialogFragment(folder);
        dialog.show(fm, "BackupSettingsFragment");
        TestWait.until(() -> dialog.getView() != null);
        dialog.getView().findViewById(ViewIds2.locationButton).performClick();
        TestWait.until(() -> fm.findFragmentByTag("LocationPickerFragment") != null);
        Field listener = SourcePickerFragment.class.getDeclaredField("listener");
        listener.setAccessible(true);
        File target = new File(Environment.getExternalStorageDirectory(), "Backup");
        ((FileListDialog.PickListener) listener.get(fm.findFragmentByTag("LocationPickerFragment"))).onFilePicked(
                new ServerRepository(activity).getServerInfo("Local~InternalStorage"), Metadata.createLocal(target.getPath(), true));
        assertEquals(activity.getString(ResourceIdsPrimary.startBackup),
                ((Button) dialog.getView().findViewById(ViewIds2.actionButton)).getText().toString());
        ((SwitchCompat) dialog.getView().findViewById(ViewIds2.autoBackupSwitch)).performClick();
        dialog.dismiss();

        TaskDialogFragment reopened = new TaskDialogFragment(folder);
        reopened.setTask(new BackupRepository(activity).getBackupInfoByPath(folder));
        reopened.show(fm, "BackupSettingsFragment");
        TestWait.until(() -> reopened.getView() != null);
        assertTrue(((SwitchCompat) reopened.getView().findViewById(ViewIds2.autoBackupSwitch)).isChecked());
    }
}
