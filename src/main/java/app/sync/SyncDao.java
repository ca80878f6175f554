/*
 * Stores sync jobs as rows of the file_sync_info table in the app database and rebuilds SyncJob
 * objects from those rows, looking up the remote and local ServerInfo through ServerRepository.
 * Each method opens its own connection through a new DatabaseHelper and closes it in finally, so
 * calls share no open state. Failures are logged and swallowed, so readers return empty, default
 * or null results instead of throwing. Each job also owns a separate database file named by
 * SyncJob.databaseFileName, and deleteSync removes that file along with the row.
 * resetInterruptedSyncs marks Running jobs as Failure and drops jobs whose local folder no longer
 * exists on disk.
 */
package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.common.StorageProtocol;
import app.storage.DatabaseHelper;
import app.storage.ServerRepository;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SyncDao {
    private Context context;

    public SyncDao(Context context) {
        this.context = context;
    }

    /**
     * Removes the job's row, then deletes its per-job database file. The file is deleted even when
     * the row delete throws, because that exception is only logged.
     */
    public void deleteSync(SyncJob syncJob) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.delete("file_sync_info", "sync_id=?", new String[]{syncJob.syncId});
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        } finally {
            db.close();
        }
        // For syncId "abc" this deletes sync_abc.sqlite, the file that SyncDatabaseHelper opens
        // for the job.
        context.deleteDatabase(syncJob.databaseFileName());
        Utils.logDebug("Deleted DB " + syncJob.databaseFileName());
    }

    /**
     * Builds a SyncJob from every row, but skips rows whose remote server no longer resolves, so
     * the list can be shorter than the table. If a row throws, for example on an unknown
     * sync_status name, the loop stops and the jobs built so far are returned.
     */
    public List<SyncJob> getAllSyncs() {
        List<SyncJob> result = new ArrayList<SyncJob>();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query("file_sync_info",
                    new String[]{"sync_id", "server_uuid", "last_sync_time", "sync_status",
                            "remote_folder_path", "remote_folder_name", "local_folder_path",
                            "local_folder_name", "sync_direction", "auto_sync"
                    },
                    null,
                    null, null, null, null);
            // The column indexes below follow the projection order above, from 0 for sync_id to 9
            // for auto_sync. Reordering the projection means changing every index.
            while (cursor.moveToNext()) {
                SyncJob job = new SyncJob();
                job.syncId = cursor.getString(0);
                String remoteServerUuid = cursor.getString(1);
                ServerRepository repo = new ServerRepository(context);
                ServerInfo remoteServer = repo.getServerInfo(remoteServerUuid);
                if (remoteServer == null) {
                    continue;
                }
                job.remoteServer = remoteServer;
                // Every job gets the same local server entry, found by a fixed id, whatever the
                // row holds.
                job.localServer = repo.getServerInfo("Local~InternalStorage");
                Metadata remoteFolder = new Metadata();
                String remoteFolderPath = cursor.getString(4);
                String remoteFolderName = cursor.getString(5);
                remoteFolder.setRawPath(remoteFolderPath);
                remoteFolder.setName(remoteFolderName);
                remoteFolder.setFolder(true);
                remoteFolder.setServerId(remoteServerUuid);
                remoteFolder.setProtocolType(remoteServer.getProtocol());
                job.remoteFolder = remoteFolder;
                Metadata localFolder = new Metadata();
                localFolder.setRawPath(cursor.getString(6));
                localFolder.setName(cursor.getString(7));
                localFolder.setFolder(true);
                // The local folder gets the local protocol and no server id, while the remote
                // folder takes both from the remote server.
                localFolder.setProtocolType(StorageProtocol.ProtocolTypeLocal);
                job.localFolder = localFolder;

                long ts = cursor.getLong(2);
                // A stored value of zero or less leaves lastSyncTime null, meaning no sync time is
                // known.
                if (ts > 0) {
                    job.lastSyncTime = new Date(ts);
                }
                job.status = SyncJob.SyncStatus.valueOf(cursor.getString(3));
                String strDirection = cursor.getString(8);
                // A null or empty direction falls back to TwoWays, the same default SyncJob starts
                // with. Any other text must be an exact enum name, or valueOf throws and ends the
                // read.
                if (Utils.isNullOrEmpty(strDirection)) {
                    job.direction = SyncJob.SyncDirection.TwoWays;
                } else {
                    job.direction = SyncJob.SyncDirection.valueOf(strDirection);
                }

                int iAutoSync = cursor.getInt(9);
                // The flag is written as a boolean by insertSync and updateSyncSettings, which
                // SQLite stores as 1 or 0. Any value other than 1 reads back as false.
                if (iAutoSync == 1) {
                    job.autoSync = true;
                } else {
                    job.autoSync = false;
                }
                result.add(job);
            }
            cursor.close();
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * Filters getAllSyncs and so follows its rules: jobs whose remote server is missing never
     * appear here, and a read failure gives an empty or partial list.
     */
    public List<SyncJob> getAutoSyncs() {
        List<SyncJob> result = new ArrayList<SyncJob>();
        List<SyncJob> allSyncJobs = getAllSyncs();
        for (SyncJob job : allSyncJobs) {
            if (job.autoSync) {
                result.add(job);
            }
        }
        return result;
    }

    /**
     * Matches on local_folder_name, not the path, and uses only the first matching row. The local
     * folder is rebuilt from SyncPaths.getSyncPath instead of the stored path. Returns null when
     * no row matches, the read fails, or the remote server is gone.
     */
    public SyncJob findByLocalFolder(String localFolder) {
        SyncJob result = null;
        ServerRepository serverRepository = new ServerRepository(context);
        // The local server is looked up before the query and is assigned to the result only when a
        // row matches.
        ServerInfo localServer = serverRepository.getServerInfo("Local~InternalStorage");
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query("file_sync_info",
                    new String[]{"sync_id", "server_uuid", "last_sync_time", "sync_status",
                            "remote_folder_path", "remote_folder_name", "local_folder_path",
                            "local_folder_name", "sync_direction", "auto_sync"},
                    "local_folder_name=?",
                    new String[]{localFolder},
                    null, null, null);
            if (cursor.moveToNext()) {
                result = new SyncJob();
                result.syncId = cursor.getString(0);
                String syncPath = SyncPaths.getSyncPath(localFolder);
                result.localFolder = Metadata.createLocal(syncPath, true);
                result.localServer = localServer;
                String remoteServerUuid = cursor.getString(1);
                ServerRepository repo = new ServerRepository(context);
                ServerInfo remoteServer = repo.getServerInfo(remoteServerUuid);
                result.remoteServer = remoteServer;
                // With no remote server, remoteFolder stays unset. The rest of the row is still
                // parsed, and the result is discarded only after the database is closed.
                if (remoteServer != null) {
                    Metadata remoteFolder = new Metadata();
                    remoteFolder.setRawPath(cursor.getString(4));
                    remoteFolder.setName(cursor.getString(5));
                    remoteFolder.setFolder(true);
                    remoteFolder.setProtocolType(remoteServer.getProtocol());
                    // Unlike getAllSyncs, the server id comes from the resolved ServerInfo rather
                    // than from the stored uuid.
                    remoteFolder.setServerId(remoteServer.getId());
                    result.remoteFolder = remoteFolder;
                }

                long ts = cursor.getLong(2);
                if (ts > 0) {
                    result.lastSyncTime = new Date(ts);
                }
                result.status = SyncJob.SyncStatus.valueOf(cursor.getString(3));
                String strDirection = cursor.getString(8);
                if (Utils.isNullOrEmpty(strDirection)) {
                    result.direction = SyncJob.SyncDirection.TwoWays;
                } else {
                    result.direction = SyncJob.SyncDirection.valueOf(strDirection);
                }

                int iAutoSync = cursor.getInt(9);
                if (iAutoSync == 1) {
                    result.autoSync = true;
                } else {
                    result.autoSync = false;
                }
            }
            cursor.close();
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        } finally {
            db.close();
        }
        if (result != null && result.remoteServer == null) {
            result = null;
        }
        return result;
    }

    /**
     * Returns Waiting when no row has the id or the read fails, so a caller cannot tell a missing
     * job from one that is waiting.
     */
    public SyncJob.SyncStatus getSyncStatus(String syncId) {
        SyncJob.SyncStatus result = SyncJob.SyncStatus.Waiting;
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = db.query("file_sync_info",
                    new String[]{"sync_status"},
                    "sync_id=?",
                    new String[]{syncId},
                    null,
                    null,
                    null);
            if (cursor.moveToNext()) {
                result = SyncJob.SyncStatus.valueOf(cursor.getString(0));
            }
            cursor.close();
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        } finally {
            db.close();
        }
        return result;
    }

    public void resetInterruptedSyncs() {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // Any job still marked Running becomes Failure. This update runs before the read
            // below, so the jobs read there already carry the new status.
            String whereClause = "sync_status=?";
            String[] whereArgs = new String[]{SyncJob.SyncStatus.Running.name()};
            ContentValues contentValues = new ContentValues();
            contentValues.put("sync_status", SyncJob.SyncStatus.Failure.name());
            db.update("file_sync_info", contentValues, whereClause, whereArgs);
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        } finally {
            db.close();
        }
        // The cleanup reads through getAllSyncs, so rows whose remote server is missing are never
        // checked and stay in the table. Each remaining job whose local folder path is absent on
        // disk is passed to deleteSync, which removes its row and its database file.
        SyncDao dao = new SyncDao(context);
        List<SyncJob> syncJobs = dao.getAllSyncs();
        for (SyncJob job : syncJobs) {
            File localFolder = new File(job.localFolder.getPath());
            if (!localFolder.exists()) {
                dao.deleteSync(job);
            }
        }
    }

    /**
     * Writes a new row from the job. Within this class, last_sync_time is written only by
     * updateSyncStatus. A null remoteServer, remoteFolder, localFolder, status or direction throws
     * inside the try, and the exception is only logged, so no row is written.
     */
    public void insertSync(SyncJob job) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("sync_id", job.syncId);
            cv.put("server_uuid", job.remoteServer.getId());
            cv.put("sync_status", job.status.name());
            cv.put("remote_folder_path", job.remoteFolder.getPath());
            cv.put("remote_folder_name", job.remoteFolder.getName());
            cv.put("local_folder_path", job.localFolder.getPath());
            cv.put("local_folder_name", job.localFolder.getName());
            cv.put("sync_direction", job.direction.name());
            cv.put("auto_sync", job.autoSync);
            db.insert("file_sync_info", null, cv);
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        } finally {
            db.close();
        }
    }

    /**
     * Changes only direction and auto_sync on the row with this sync_id, leaving status, folders
     * and last sync time as they are. An unknown id updates no row.
     */
    public void updateSyncSettings(SyncJob job) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            String whereClause = "sync_id=?";
            String[] whereArgs = new String[]{job.syncId};
            ContentValues contentValues = new ContentValues();
            contentValues.put("sync_direction", job.direction.name());
            contentValues.put("auto_sync", job.autoSync);
            db.update("file_sync_info", contentValues, whereClause, whereArgs);
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        } finally {
            db.close();
        }
    }

    /**
     * Sets the given status and stamps last_sync_time with the current time in epoch milliseconds,
     * whatever the status is. getAllSyncs later reports that time as lastSyncTime.
     */
    public void updateSyncStatus(SyncJob.SyncStatus status, SyncJob job) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            String whereClause = "sync_id=?";
            String[] whereArgs = new String[]{job.syncId};
            ContentValues contentValues = new ContentValues();
            contentValues.put("sync_status", status.name());
            contentValues.put("last_sync_time", new Date().getTime());
            db.update("file_sync_info", contentValues, whereClause, whereArgs);
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        } finally {
            db.close();
        }
    }
}
