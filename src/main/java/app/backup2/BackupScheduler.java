/*
 * Schedules a periodic background worker, but only when the account is bound and at least one
 * backup or auto-sync exists, and exposes the status of that work. schedule() enqueues the work
 * and stores its id in a static field shared by every instance. observeWork, getWorkInfo and
 * removeWorkObserver read that id, so they return early or give null until schedule() has enqueued
 * work in this process. The LiveData for the id is cached statically and rebuilt only when the id
 * changes.
 */
package app.backup2;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.backup.BackupRepository;
import app.promo.PurchaseHelper;
import app.sync.SyncDao;
import app.util.Utils;

import com.alrinex.fileexplorer.filetransfer.workers.BackgroundWorker;

import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class BackupScheduler {
    private final Context context;
    /**
     * Static so an id set by one instance's schedule() is seen by instances created later; null
     * until work has been enqueued.
     */
    private static UUID workId;
    /**
     * Cached status stream, valid only for the id held in observedWorkId.
     */
    private static LiveData<WorkInfo> workInfoLiveData;
    private static UUID observedWorkId;

    public BackupScheduler(Context context) {
        this.context = context;
    }

    /**
     * An unbound account yields false without querying either store; otherwise any backup info or
     * any auto-sync job makes this true.
     */
    private boolean hasPendingItems() {
        boolean hasItems = false;
        if (PurchaseHelper.isAccountBound(context)) {
            BackupRepository backupRepository = new BackupRepository(context);
            hasItems = backupRepository.getAllBackupInfos().size() > 0;

            SyncDao syncDao = new SyncDao(context);
            if (syncDao.getAutoSyncs().size() > 0) {
                hasItems = true;
            }
        }
        return hasItems;
    }

    public void schedule() {
        // When nothing is pending this returns without enqueuing, and already scheduled work is
        // left in place.
        if (hasPendingItems()) {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(true)
                    .build();

            PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(
                    BackgroundWorker.class, 60, TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .addTag("com.alrinex.owlfiles.BackgroundWorker")
                    .build();

            // Unique work under a fixed name keeps at most one such periodic job; REPLACE cancels
            // the earlier request, so the new request's id must be stored next.
            WorkManager.getInstance(context)
                    .enqueueUniquePeriodicWork("com.alrinex.owlfiles.BackgroundWorker",
                            ExistingPeriodicWorkPolicy.REPLACE, workRequest);

            workId = workRequest.getId();
        }
    }

    public void observeWork(Fragment fragment, Observer<WorkInfo> handler) {
        if (workId == null) {
            return;
        }
        // The cached LiveData is reused across calls unless schedule() has since produced a new
        // id.
        if (workInfoLiveData == null || !workId.equals(observedWorkId)) {
            workInfoLiveData = WorkManager.getInstance(context)
                    .getWorkInfoByIdLiveData(workId);
            observedWorkId = workId;
        }
        workInfoLiveData.observe(fragment, handler);
    }

    public WorkInfo getWorkInfo() {
        if (workId == null) {
            return null;
        }
        Future<WorkInfo> future = WorkManager.getInstance(context)
                .getWorkInfoById(workId);
        WorkInfo workInfo = null;
        try {
            // Future.get() blocks the calling thread until WorkManager answers; any failure is
            // logged and null is returned.
            workInfo = future.get();
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }
        return workInfo;
    }

    public void removeWorkObserver(Fragment fragment) {
        if (workId == null) {
            return;
        }
        if (workInfoLiveData != null) {
            // Removes every observer this fragment owns on the shared LiveData, not only the
            // handler passed to observeWork.
            workInfoLiveData.removeObservers(fragment);
        }
    }
}
