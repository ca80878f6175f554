/*
 * Keeps the remote_items table, the remote-side counterpart of local_items: each row ties a remote
 * file or folder to its local path and also stores the remote parent folder's path. Each call
 * opens its own connection from SyncDatabaseHelper and closes it in finally; failures are logged
 * and yield false or null. Rows are keyed by a path plus the folder flag. Lookups rebuild a
 * Metadata whose path is the remote path and whose parent is a folder stub built from the stored
 * parent path.
 */
package app.sync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;

@SuppressLint("Range")
public class RemoteItemStore {

    /**
     * Supplies a fresh connection for each call; the store keeps nothing else between calls.
     */
    private SyncDatabaseHelper dbHelper;

    public RemoteItemStore(SyncDatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Takes the name, flag, size and time from the remote item and only the path from the local
     * one. The remote item must have a parent. Its path is read inside the try, so a failure there
     * is logged and false is returned with no row inserted.
     */
    public boolean insert(Metadata remoteItem, Metadata localItem) {
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        try {
            boolean inserted = false;
            try {
                ContentValues values = new ContentValues();
                values.put("name", remoteItem.getName());
                values.put("local_path", localItem.getPath());
                values.put("remote_path", remoteItem.getPath());
                // Stored so that lookups can hand back a parent without a second query.
                values.put("parent_remote_path", remoteItem.getParent().getPath());
                // The Boolean is bound as 1 or 0, matching the "1"/"0" arguments used in the
                // selections below.
                values.put("is_dir", remoteItem.isFolder());
                values.put("file_size", remoteItem.getFileSize());
                values.put("timestamp", remoteItem.getModifiedTime());
                if (writableDatabase.insert("remote_items", null, values) != -1) {
                    inserted = true;
                }
                return inserted;
            } catch (Exception ex) {
                Utils.logThrowable(ex);
            }
            return false;
        } finally {
            writableDatabase.close();
        }
    }

    /**
     * Deletes every row with this remote path and folder flag, and returns true if at least one
     * row was removed.
     */
    public boolean delete(Metadata remoteItem) {
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        try {
            boolean deleted = false;
            try {
                if (writableDatabase.delete("remote_items", "remote_path=? AND " +
                        "is_dir=?", new String[]{remoteItem.getPath(), remoteItem.isFolder
                        () ? "1" : "0"}) >= 1) {
                    deleted = true;
                }
                return deleted;
            } catch (Exception ex) {
                Utils.logThrowable(ex);
            }
            return false;
        } finally {
            writableDatabase.close();
        }
    }

    /**
     * Finds the row paired with a given local path and returns it as the remote item. When several
     * rows match, only the first is used.
     */
    public Metadata findByLocalPath(Metadata localItem) {
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        try {
            Metadata metadata = null;
            try {
                Cursor cursor = readableDatabase.query("remote_items",
                        new String[]{"name", "remote_path", "local_path",
                                "is_dir", "file_size", "timestamp",
                                "parent_remote_path"},
                        "local_path=? AND is_dir=?",
                        new String[]{localItem.getPath(), localItem.isFolder() ? "1" : "0"}, null,
                        null, null);
                if (cursor.moveToNext()) {
                    metadata = new Metadata();
                    metadata.setName(cursor.getString(cursor.getColumnIndex("name")));
                    // The path set here is the remote path, not the local path used for the
                    // lookup.
                    metadata.setRawPath(cursor.getString(cursor.getColumnIndex("remote_path")));
                    if (cursor.getInt(cursor.getColumnIndex("is_dir")) == 1) {
                        metadata.setFolder(true);
                    } else {
                        metadata.setFolder(false);
                    }
                    metadata.setFileSize(cursor.getLong(cursor.getColumnIndex("file_size")));
                    metadata.setModifiedTime(cursor.getLong(cursor.getColumnIndex("timestamp")));
                    // The parent comes back as a bare folder that holds only its path. The
                    // parent's name, size and time are not stored, so they stay at whatever a new
                    // Metadata holds.
                    String parentPath = cursor.getString(cursor.getColumnIndex
                            ("parent_remote_path"));
                    Metadata parent = new Metadata();
                    parent.setRawPath(parentPath);
                    parent.setFolder(true);
                    metadata.setParent(parent);
                }
                cursor.close();
            } catch (Exception ex) {
                Utils.logThrowable(ex);
            }
            return metadata;
        } finally {
            readableDatabase.close();
        }
    }

    /**
     * Looks up by remote path and folder flag. Apart from the key, it builds the same result as
     * findByLocalPath.
     */
    public Metadata findByRemotePath(Metadata remoteItem) {
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        try {
            Metadata metadata = null;
            try {
                Cursor query = readableDatabase.query("remote_items", new String[]{"name",
                                "remote_path", "local_path", "is_dir",
                                "file_size", "timestamp", "parent_remote_path"},
                        "remote_path=? AND is_dir=?", new String[]{remoteItem.getPath(),
                                remoteItem.isFolder() ? "1" : "0"}, null, null, null);
                if (query.moveToNext()) {
                    metadata = new Metadata();
                    metadata.setName(query.getString(query.getColumnIndex("name")));
                    metadata.setRawPath(query.getString(query.getColumnIndex("remote_path")));
                    if (query.getInt(query.getColumnIndex("is_dir")) == 1) {
                        metadata.setFolder(true);
                    } else {
                        metadata.setFolder(false);
                    }
                    metadata.setFileSize(query.getLong(query.getColumnIndex("file_size")));
                    metadata.setModifiedTime(query.getLong(query.getColumnIndex("timestamp")));
                    String parentPath = query.getString(query.getColumnIndex
                            ("parent_remote_path"));
                    Metadata parent = new Metadata();
                    parent.setRawPath(parentPath);
                    parent.setFolder(true);
                    metadata.setParent(parent);
                }
                query.close();
                // Returning from inside the try still closes the connection in finally.
                return metadata;
            } catch (Exception ex) {
                Utils.logThrowable(ex);
            }
            return metadata;
        } finally {
            readableDatabase.close();
        }
    }

    /**
     * Updates only the size and modification time of the row keyed by remote path and folder flag.
     * Returns false when nothing matched or the update threw.
     */
    public boolean updateMetadata(Metadata remoteItem) {
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        try {
            boolean updated = false;
            try {
                String selection = "remote_path=? AND is_dir=?";
                String[] selectionArgs = {remoteItem.getPath(), remoteItem.isFolder() ? "1" :
                        "0"};
                ContentValues values = new ContentValues();
                values.put("file_size", remoteItem.getFileSize());
                values.put("timestamp", remoteItem.getModifiedTime());
                if (writableDatabase.update("remote_items", values, selection, selectionArgs) >= 1) {
                    updated = true;
                }
                return updated;
            } catch (Exception ex) {
                Utils.logThrowable(ex);
            }
            return false;
        } finally {
            writableDatabase.close();
        }
    }
}
