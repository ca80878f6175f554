/*
 * Serializable holder for one sync job, as SyncDao reads and writes it: the remote and local
 * servers and folders it pairs, its status, its last sync time, its direction and its auto-sync
 * flag.
 */
package app.sync;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.Serializable;
import java.util.Date;

public class SyncJob implements Serializable {
    public String syncId;

    public ServerInfo remoteServer;
    public Metadata remoteFolder;

    public ServerInfo localServer;
    public Metadata localFolder;

    public Date lastSyncTime;
    public SyncStatus status;
    public SyncDirection direction = SyncDirection.TwoWays;
    public boolean autoSync;

    /**
     * The name of this job's own database file, used by both SyncDatabaseHelper and
     * SyncDao.deleteSync.
     */
    public String databaseFileName() {
        return "sync_" + syncId + ".sqlite";
    }

    public enum SyncStatus {
        Initialized,
        Waiting,
        Running,
        Success,
        Failure,
        Cancelled
    }

    public enum SyncDirection {
        TwoWays,
        FromRemoteToLocal,
        FromLocalToRemote
    }
}
