/*
 * Holds one folder backup job as public fields: local and remote folder metadata, their servers,
 * status, last backup time, current upload name and auto-backup flag, which BackupRepository reads
 * and writes. Static helpers create and detect a local folder entry identified by a fixed path
 * marker.
 */
package app.backup;

import androidx.annotation.NonNull;

import app.common.StorageProtocol;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.util.Date;

public class BackupInfo {
    public enum BackupStatus {
        Initialized,    // Default status after created.
        Waiting,
        Running,
        Success,
        Failure,
        Cancelled,
    }

    /**
     * Path prefix that tags the folder built by createAllPhotosMetadata; isAllPhotosMetadata tests
     * for it with startsWith.
     */
    private static String ALL_PHOTOS_MARKER = "_*_ALLPH_#_";

    public static Metadata createAllPhotosMetadata() {
        Metadata meta = new Metadata();
        meta.setRawPath(ALL_PHOTOS_MARKER);
        meta.setName("DCIM and Pictures");
        meta.setFolder(true);
        meta.setProtocolType(StorageProtocol.ProtocolTypeLocal);
        return meta;
    }

    public static boolean isAllPhotosMetadata(Metadata meta) {
        // Null metadata or a null path counts as not marked.
        if (meta == null || meta.getPath() == null)
            return false;
        return meta.getPath().startsWith(ALL_PHOTOS_MARKER);
    }

    public long id;
    public Date lastBackupTime;
    public BackupStatus status;
    public Metadata localMetadata;
    public Metadata remoteMetadata;
    public ServerInfo localServer;
    public ServerInfo remoteServer;
    public String uploadingFileName;
    public boolean enableAutoBackup;

    public BackupInfo() {
    }

    @NonNull
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Field-by-field copy: the Date, Metadata and ServerInfo references are shared with the
        // original, not duplicated.
        BackupInfo info = new BackupInfo();
        info.id = this.id;
        info.lastBackupTime = this.lastBackupTime;
        info.status = this.status;
        info.remoteServer = this.remoteServer;
        info.remoteMetadata = this.remoteMetadata;
        info.localServer = this.localServer;
        info.localMetadata = this.localMetadata;
        info.uploadingFileName = this.uploadingFileName;
        info.enableAutoBackup = this.enableAutoBackup;
        return info;
    }
}
