package com.alrinex.fileexplorer.filereaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import app.common.ResourceIdsPrimary;
import app.storage.ServerRepository;
import app.sync.SyncJob;
import app.sync.SyncPaths;
import app.sync.SyncTransferJob;
import app.transfer.TransferItem;
import app.transfer.TransferManager;
import app.util.TestWait;

import com.alrinex.fileexplorer.Metadata;

import java.io.File;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The background service shows its foreground notification, and the transfer queue stops it once idle. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    @Test
    public void runsInForegroundUntilTransfersEnd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackgroundService.transferActive = true;
        ServiceController<BackgroundService> controller = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        assertTrue(BackgroundService.running);
        Notification shown = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(app.getString(ResourceIdsPrimary.backgroundServiceTransferActive),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(BackgroundService.isIdle());
        BackgroundService.transferActive = false;

        File local = new File(SyncPaths.getSyncPath("queued"));
        TestWait.write(local, "q.txt", "queued");
        SyncJob job = new SyncJob();
        job.syncId = UUID.randomUUID().toString();
        job.localServer = new ServerRepository(app).getServerInfo("Local~InternalStorage");
        job.remoteServer = job.localServer;
        job.localFolder = Metadata.createLocal(local.getPath(), true);
        job.remoteFolder = Metadata.createLocal(new File(local.getParentFile(), "queuedRemote").getPath(), true);
        job.direction = SyncJob.SyncDirection.FromLocalToRemote;
        new File(job.remoteFolder.getPath()).mkdirs();
        SyncTransferJob item = new SyncTransferJob(app, job);
        TransferManager.getInstance().enqueue(item);
        TestWait.until(() -> item.getState() == TransferItem.State.Finished
                && shadowOf(app).peekNextStartedService() == null && isStopped(app));
        assertTrue(BackgroundService.isIdle());
        controller.destroy();
        assertFalse(BackgroundService.running);
    }

    private static boolean isStopped(Application app) {
        Intent stopped = shadowOf(app).getNextStoppedService();
        return stopped != null && stopped.getComponent().getClassName().equals(BackgroundService.class.getName());
    }
}
