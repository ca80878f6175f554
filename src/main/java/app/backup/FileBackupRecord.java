package app.backup;

/**
 * Backup records for each file. Will store information of remote endpoint and backup information. One record one file.
 */
public class FileBackupRecord {
    /**
     * Holds the id of the owning BackupInfo row.
     */
    public long backupInfoId;
    public String localPath;
    public String remoteRelativePath;
    public long remoteTimestamp;
    public long remoteSize;
}
