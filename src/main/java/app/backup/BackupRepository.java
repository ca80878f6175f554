/*
 * Stores backup jobs in the file_backup_info table and per-file upload records in
 * file_backup_data, linked by backup_info_id. Every method builds its own DatabaseHelper, opens
 * the database and closes it in finally. Exceptions are logged with Utils.logThrowable and not
 * rethrown, so a failed call shows up only as an empty list, a null result or an unchanged row.
 * Reads turn rows back into BackupInfo objects, resolving the remote server through
 * ServerRepository and always pinning the local side to the server id "Local~InternalStorage".
 * insertBackupInfo assigns the id that the id-based updates and deletes match on.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.backup.BackupInfo.BackupStatus;
import app.storage.DatabaseHelper;
import app.storage.ServerRepository;
import app.common.StorageProtocol;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("Range")
public class BackupRepository {

    /**
     * Used to construct a DatabaseHelper, and in the read methods a ServerRepository, on each
     * call.
     */
    private Context context;

    public BackupRepository(Context context) {
        this.context = context;
    }

    public void deleteFilesByBackupId(long infoId) {
        // An id of 0 returns at once without opening the database.
        if (infoId == 0)
            return;

        // Opened writable and closed in finally even when the delete throws.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        try {
            // Delete the file backup data of the backup info.
            db.delete("file_backup_data", "backup_info_id=?", new String[]{String.valueOf(infoId)});
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        } finally {
            db.close();
        }
    }

    public void deleteBackupInfo(BackupInfo info) {
        // File records are deleted before the job row. The two deletes sit in separate try blocks,
        // so a failure on the first is logged and the job row is still deleted; the database is
        // closed only after the second.
        if (info == null)
            return;

        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        try {
            // Delete the file backup data of the backup info.
            db.delete("file_backup_data", "backup_info_id=?", new String[]{String.valueOf(info.id)});
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }

        try {
            // Delete backup info.
            db.delete("file_backup_info", "id=?", new String[]{String.valueOf(info.id)});
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        } finally {
            db.close();
        }
    }

    public List<BackupInfo> getAllBackupInfos() {
        // Returns only jobs whose enable_auto_backup is non-zero. The local ServerInfo is looked
        // up once and shared by every returned job.
        List<BackupInfo> infos = new ArrayList<>();

        ServerRepository serverRepository = new ServerRepository(context);
        ServerInfo localServer = serverRepository.getServerInfo("Local~InternalStorage");

        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "file_backup_info",
                    new String[]{"id", "server_uuid", "last_backup_time", "backup_status",
                            "remote_folder_path", "remote_folder_name", "local_folder_path", "local_folder_name", "uploading_file_name", "enable_auto_backup"},
                    "enable_auto_backup<>0",
                    null,
                    null,
                    null,
                    null
            );

            // Each row becomes a new BackupInfo; the id is read first so it is set before any
            // later step can skip the row.
            while (cursor.moveToNext()) {
                BackupInfo info = new BackupInfo();
                info.id = cursor.getLong(cursor.getColumnIndex("id"));

                String serverId = cursor.getString(cursor.getColumnIndex("server_uuid"));
                ServerInfo server = serverRepository.getServerInfo(serverId);
                // Jobs whose server can no longer be found are skipped but left in the database,
                // unlike getBackupInfoByPath, which deletes them.
                if (server == null)
                    continue;

                Metadata remoteMetadata = new Metadata();
                String remoteFolderPath = cursor.getString(cursor.getColumnIndex("remote_folder_path"));
                String remoteFolderName = cursor.getString(cursor.getColumnIndex("remote_folder_name"));
                // The remote folder comes from the stored path and name and takes its protocol
                // from the resolved server.
                remoteMetadata.setRawPath(remoteFolderPath);
                remoteMetadata.setName(remoteFolderName);
                remoteMetadata.setFolder(true);
                remoteMetadata.setServerId(serverId);
                remoteMetadata.setProtocolType(server.getProtocol());

                // The local folder is rebuilt from the stored path and name and always bound to
                // "Local~InternalStorage" with the local protocol.
                Metadata localMetadata = new Metadata();
                String localFolderPath = cursor.getString(cursor.getColumnIndex("local_folder_path"));
                String localFolderName = cursor.getString(cursor.getColumnIndex("local_folder_name"));
                localMetadata.setRawPath(localFolderPath);
                localMetadata.setName(localFolderName);
                localMetadata.setFolder(true);
                localMetadata.setServerId("Local~InternalStorage");
                localMetadata.setProtocolType(StorageProtocol.ProtocolTypeLocal);

                info.remoteServer = server;
                info.localServer = localServer;
                info.localMetadata = localMetadata;
                info.remoteMetadata = remoteMetadata;

                // A stored time of 0 or less leaves lastBackupTime null; insertBackupInfo never
                // writes this column, and updateBackupStatus is what sets it.
                long lastBackupTime = cursor.getLong(cursor.getColumnIndex("last_backup_time"));
                if (lastBackupTime > 0)
                    info.lastBackupTime = new Date(lastBackupTime);
                // BackupStatus.valueOf throws for a name that matches no constant; the catch below
                // then ends the loop, and the jobs read before that row are still returned.
                info.status = BackupStatus.valueOf(cursor.getString(cursor.getColumnIndex("backup_status")));
                info.uploadingFileName = cursor.getString(cursor.getColumnIndex("uploading_file_name"));
                info.enableAutoBackup = cursor.getInt(cursor.getColumnIndex("enable_auto_backup")) != 0;
                infos.add(info);
            }
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        } finally {
            // cursor stays null if the query throws, hence the check.
            if (cursor != null)
                cursor.close();
            db.close();
        }
        return infos;
    }

    public FileBackupRecord getFileBackup(String localPath, long backupInfoId) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        // Returns null when no row matches both local_path and backup_info_id, or when the query
        // fails; if several rows match, only the first is read.
        FileBackupRecord result = null;
        try {
            Cursor cursor = db.query(
                    "file_backup_data",
                    new String[]{"local_path", "remote_relative_path", "remote_timestamp", "remote_size", "backup_info_id"},
                    "local_path=? and backup_info_id=?",
                    new String[]{localPath, Long.toString(backupInfoId)},
                    null,
                    null,
                    null
            );

            if (cursor.moveToNext()) {
                result = new FileBackupRecord();
                result.localPath = cursor.getString(cursor.getColumnIndex("local_path"));
                result.remoteRelativePath = cursor.getString(cursor.getColumnIndex("remote_relative_path"));
                result.remoteTimestamp = cursor.getLong(cursor.getColumnIndex("remote_timestamp"));
                result.remoteSize = cursor.getLong(cursor.getColumnIndex("remote_size"));
                result.backupInfoId = cursor.getLong(cursor.getColumnIndex("backup_info_id"));
            }
            cursor.close();
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        } finally {
            db.close();
        }
        return result;
    }

    public BackupInfo getBackupInfoByPath(Metadata localPath) {
        // Looks up the job whose local_folder_path equals localPath.getPath() and returns null
        // when none matches. The caller's Metadata object itself becomes info.localMetadata rather
        // than a copy built from the row, and only the first matching row is used.
        BackupInfo info = null;

        ServerRepository serverRepository = new ServerRepository(context);
        ServerInfo localServer = serverRepository.getServerInfo("Local~InternalStorage");

        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "file_backup_info",
                    new String[]{"id", "server_uuid", "last_backup_time", "backup_status",
                            "remote_folder_path", "remote_folder_name", "local_folder_path", "local_folder_name", "uploading_file_name", "enable_auto_backup"},
                    "local_folder_path=?",
                    new String[]{localPath.getPath()},
                    null,
                    null,
                    null
            );

            if (cursor.moveToNext()) {
                info = new BackupInfo();
                info.id = cursor.getLong(cursor.getColumnIndex("id"));

                String serverId = cursor.getString(cursor.getColumnIndex("server_uuid"));
                ServerInfo server = serverRepository.getServerInfo(serverId);

                // An unknown server id removes the job and its file records through
                // deleteBackupInfo, which opens its own database connection, and returns null; the
                // finally block still runs and closes this method's database.
                if (server == null) {
                    // Server no longer exist, delete backup info and backup data.
                    cursor.close();
                    deleteBackupInfo(info);
                    return null;
                }

                Metadata remoteMetadata = new Metadata();
                String remoteFolderPath = cursor.getString(cursor.getColumnIndex("remote_folder_path"));
                String remoteFolderName = cursor.getString(cursor.getColumnIndex("remote_folder_name"));
                remoteMetadata.setRawPath(remoteFolderPath);
                remoteMetadata.setName(remoteFolderName);
                remoteMetadata.setFolder(true);
                remoteMetadata.setServerId(serverId);
                remoteMetadata.setProtocolType(server.getProtocol());

                info.remoteServer = server;
                info.localServer = localServer;
                info.localMetadata = localPath;
                info.remoteMetadata = remoteMetadata;

                // Same time and status decoding as getAllBackupInfos; if it throws, the exception
                // is logged and the info built up to that point is returned.
                long lastBackupTime = cursor.getLong(cursor.getColumnIndex("last_backup_time"));
                if (lastBackupTime > 0)
                    info.lastBackupTime = new Date(lastBackupTime);
                info.status = BackupStatus.valueOf(cursor.getString(cursor.getColumnIndex("backup_status")));
                info.uploadingFileName = cursor.getString(cursor.getColumnIndex("uploading_file_name"));
                info.enableAutoBackup = cursor.getInt(cursor.getColumnIndex("enable_auto_backup")) != 0;
            }
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        } finally {
            if (cursor != null)
                cursor.close();
            db.close();
        }
        return info;
    }

    public void markRunningAsFailed() {
        // Rewrites every job whose status is Running to Failure in one UPDATE; other statuses and
        // last_backup_time are left as they are.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        try {
            // Status is stored as the enum constant's name, the same form valueOf parses on read.
            String[] args = {BackupStatus.Running.name()};

            ContentValues values = new ContentValues();
            values.put("backup_status", BackupStatus.Failure.name());

            // Reset all running backups as failure.
            db.update("file_backup_info", values, "backup_status=?", args);
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        } finally {
            db.close();
        }
    }

    public void insertFileBackup(FileBackupRecord fileBackupRecord) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        try {
            // Adds a row without checking for an existing one with the same local_path and
            // backup_info_id; getFileBackup and updateFileBackup match on that pair, so callers
            // choose between insert and update.
            ContentValues values = new ContentValues();
            values.put("backup_info_id", fileBackupRecord.backupInfoId);
            values.put("local_path", fileBackupRecord.localPath);
            values.put("remote_relative_path", fileBackupRecord.remoteRelativePath);
            values.put("remote_timestamp", fileBackupRecord.remoteTimestamp);
            values.put("remote_size", fileBackupRecord.remoteSize);
            db.insert("file_backup_data", null, values);
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        } finally {
            db.close();
        }
    }

    /**
     * id, last_backup_time and uploading_file_name are not written; the new row id is put back
     * into backupInfo.id.
     */
    public void insertBackupInfo(BackupInfo backupInfo) {
        // If the insert fails, SQLiteDatabase.insert returns -1 and that value is stored in
        // backupInfo.id. remoteServer, remoteMetadata, localMetadata and status are dereferenced,
        // so a null one throws before the insert, is logged, and leaves id unchanged.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("server_uuid", backupInfo.remoteServer.getId());
            values.put("backup_status", backupInfo.status.name());
            values.put("remote_folder_path", backupInfo.remoteMetadata.getPath());
            values.put("remote_folder_name", backupInfo.remoteMetadata.getName());
            values.put("local_folder_path", backupInfo.localMetadata.getPath());
            values.put("local_folder_name", backupInfo.localMetadata.getName());
            // Stored as 1 or 0; reads treat any non-zero value as enabled.
            values.put("enable_auto_backup", backupInfo.enableAutoBackup ? 1 : 0);
            backupInfo.id = db.insert("file_backup_info", null, values);
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        } finally {
            db.close();
        }
    }

    public void updateFileBackup(FileBackupRecord fileBackupRecord) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        try {
            // Rows are selected by local_path and backup_info_id.
            String[] args = {fileBackupRecord.localPath, String.valueOf(fileBackupRecord.backupInfoId)};

            // backup_info_id is written back with the same value it is matched on, and local_path
            // is not changed. When no row matches, nothing is updated and no row is created.
            ContentValues values = new ContentValues();
            values.put("backup_info_id", fileBackupRecord.backupInfoId);
            values.put("remote_relative_path", fileBackupRecord.remoteRelativePath);
            values.put("remote_timestamp", fileBackupRecord.remoteTimestamp);
            values.put("remote_size", fileBackupRecord.remoteSize);

            db.update("file_backup_data", values, "local_path=? and backup_info_id=?", args);
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        } finally {
            db.close();
        }
    }

    public void updateBackupInfo(BackupInfo backupInfo) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        try {
            // Writes server, status, remote folder and auto-backup flag by id; the local folder
            // columns, last_backup_time and uploading_file_name keep their stored values.
            ContentValues values = new ContentValues();
            // remoteServer, status and remoteMetadata are dereferenced; a null one throws inside
            // the try, which logs it and skips the update.
            values.put("server_uuid", backupInfo.remoteServer.getId());
            values.put("backup_status", backupInfo.status.name());
            values.put("remote_folder_path", backupInfo.remoteMetadata.getPath());
            values.put("remote_folder_name", backupInfo.remoteMetadata.getName());
            values.put("enable_auto_backup", backupInfo.enableAutoBackup ? 1 : 0);

            db.update("file_backup_info", values, "id=?", new String[]{String.valueOf(backupInfo.id)});
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        } finally {
            db.close();
        }
    }

    public void updateBackupStatus(BackupStatus status, BackupInfo backupInfo) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        try {
            // Update backup status by backup info id.
            String[] args = {String.valueOf(backupInfo.id)};

            // Each status change stamps last_backup_time with the current time, whatever the
            // status; only Success also clears uploading_file_name to an empty string.
            ContentValues values = new ContentValues();
            values.put("backup_status", status.name());
            values.put("last_backup_time", new Date().getTime());
            if (status.equals(BackupStatus.Success)) {
                // Reset uploading file name.
                values.put("uploading_file_name", "");
            }

            args[0] = String.valueOf(backupInfo.id);
            db.update("file_backup_info", values, "id=?", args);
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        } finally {
            db.close();
        }
    }
    
    public void updateUploadingFileName(String fileName, BackupInfo backupInfo) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        try {
            // Update uploading file name by backup info id.
            String[] args = {String.valueOf(backupInfo.id)};

            ContentValues values = new ContentValues();
            // Only uploading_file_name changes; status and last_backup_time are untouched.
            values.put("uploading_file_name", fileName);

            db.update("file_backup_info", values, "id=?", args);
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        } finally {
            db.close();
        }
    }
}
