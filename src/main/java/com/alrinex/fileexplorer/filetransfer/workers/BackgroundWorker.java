/*
 * Runs one background pass under WorkManager. First it backs up each stored backup entry that has
 * auto backup enabled, then it runs every auto sync job, pausing one second after each pass. A
 * pass with work to do posts progress data before and after that work. Any exception caught during
 * backup sets backupFailed, which makes doWork ask for a retry instead of reporting success. An
 * interrupt during a pause is only logged.
 */
package com.alrinex.fileexplorer.filetransfer.workers;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.backup.BackupInfo;
import app.backup.BackupRepository;
import app.backup.BackupTask;
import app.sync.SyncDao;
import app.sync.SyncJob;
import app.sync.SyncTransferJob;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;

import java.io.File;
import java.util.List;

public class BackgroundWorker extends Worker {
    private final Context appContext;
    /**
     * Set by any exception caught in backupCameraMedia and read once at the end of doWork; it
     * starts false for each worker object.
     */
    private boolean backupFailed = false;

    public BackgroundWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.appContext = context;
    }

    /**
     * Packs which pass is running and its phase into progress Data. Type 0 is posted around the
     * backup pass and type 1 around the transfer pass; status 0 is posted before the pass and 1
     * after it.
     */
    private Data buildProgressData(int workerType, int status) {
        Data progressData = new Data.Builder()
                .putInt("WORKER_TYPE", workerType)
                .putInt("WORKER_STATUS", status)
                .build();
        return progressData;
    }

    private void processPendingTransfers() {
        SyncDao syncDao = new SyncDao(appContext);
        List<SyncJob> syncedList = syncDao.getAutoSyncs();
        // With no auto syncs, this pass posts no progress at all.
        if (syncedList.size() <= 0) {
            return;
        }

        setProgressAsync(buildProgressData(1,0));

        // Jobs run in list order on this worker thread.
        for (SyncJob sync : syncedList) {
            SyncTransferJob transferJob = new SyncTransferJob(appContext, sync);
            transferJob.runSync();
        }

        setProgressAsync(buildProgressData(1, 1));
    }

    private void backupCameraMedia() {
        try {
            BackupRepository backupRepository = new BackupRepository(appContext);
            List<BackupInfo> backupList = backupRepository.getAllBackupInfos();
            // A null or empty list returns before any progress is posted.
            if (backupList == null || backupList.size() == 0) {
                return;
            }

            setProgressAsync(buildProgressData(0,0));

            for (BackupInfo backupInfo : backupList) {
                // Per-entry try: a failing entry is logged and marks the run for retry, but later
                // entries still run.
                try {
                if (backupInfo == null) {
                    // no backup info found
                    continue;
                }

                if (!backupInfo.enableAutoBackup) {
                    // auto backup is not enabled
                    continue;
                }
                // When isAllPhotosMetadata accepts the entry's local metadata, the entry is split
                // into two backups, one for Pictures and one for DCIM. Each is skipped when its
                // directory does not exist.
                if (BackupInfo.isAllPhotosMetadata(backupInfo.localMetadata)) {
                    File picturesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    if (picturesPath.exists()) {
                        Metadata localPictures = Metadata.createLocal(picturesPath.getPath(), true);
                        // Each directory gets its own clone with localMetadata pointed at that
                        // directory, so one entry can start up to two BackupTasks.
                        BackupInfo picturesInfo = (BackupInfo) backupInfo.clone();
                        picturesInfo.localMetadata = localPictures;
                        BackupTask picturesTask = new BackupTask(appContext, picturesInfo);
                        picturesTask.runBackup ();
                    }

                    File dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    if (dcimPath.exists()) {
                        Metadata localDcim = Metadata.createLocal(dcimPath.getPath(), true);
                        BackupInfo dcimInfo = (BackupInfo) backupInfo.clone();
                        dcimInfo.localMetadata = localDcim;
                        BackupTask dcimTask = new BackupTask(appContext, dcimInfo);
                        dcimTask.runBackup ();
                    }
                } else {
                    // Any other entry backs up its own stored localMetadata.
                    BackupTask backupTask = new BackupTask(appContext, backupInfo);
                    backupTask.runBackup();
                }
                } catch (Exception ex) {
                    Utils.logThrowable(ex);
                    backupFailed = true;
                }
            }

            setProgressAsync(buildProgressData(0,1));

        } catch (Exception ex) {
            // This outer catch covers failures outside the per-entry loop, such as loading the
            // list itself; these also mark the run for retry.
            Utils.logThrowable(ex);
            backupFailed = true;
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Utils.logDebug("BackgroundWorker: doWork");
        // A worker that is already stopped reports failure without doing any work.
        if (isStopped()) {
            return ListenableWorker.Result.failure();
        }

        try {
            backupCameraMedia();

            // One-second pause between the backup and transfer passes. An interrupt here skips the
            // transfer pass and goes straight to the result.
            Thread.sleep(1*1000);

            processPendingTransfers();

            Thread.sleep(1*1000);
        } catch (InterruptedException ex) {
            Utils.logThrowable(ex);
        }

        // Only backup failures lead to a retry; otherwise, including after an interrupt, the
        // result is success.
        return backupFailed ? ListenableWorker.Result.retry() : ListenableWorker.Result.success();
    }

}
