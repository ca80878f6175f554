package app.about;

import android.app.Application;

import app.backup.BackupRepository;
import app.sync.SyncDao;

/**
 * The process start. Runs left Running by a killed process are marked failed here, before any
 * screen, worker or service of this process can start a run, so they can be started again.
 */
public class FileExplorerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        new SyncDao(this).resetInterruptedSyncs();
        new BackupRepository(this).markRunningAsFailed();
    }
}
