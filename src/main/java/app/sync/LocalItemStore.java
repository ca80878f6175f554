/*
 * Keeps a SQLite table, local_items, that pairs each local file or folder with the remote path it
 * is synced to, along with the size and modification time recorded at that point. Every method
 * opens a connection from the shared SyncDatabaseHelper, does one insert, delete, query or update,
 * and closes the connection in a finally block, so no connection outlives a call. Rows are matched
 * by a path together with the folder flag. Any exception is logged and turned into false or null.
 */
package app.sync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;

@SuppressLint("Range")
public class LocalItemStore {

    /**
     * Supplies a fresh connection for each call; the store holds no other state.
     */
    private SyncDatabaseHelper dbHelper;

    public LocalItemStore(SyncDatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Records one pairing: the name, folder flag, size and time come from the local item, and only
     * the path is taken from the remote one. Returns true when SQLite reports a new row id, and
     * false when insert yields -1 or throws.
     */
    public boolean insert(Metadata localItem, Metadata remoteItem) {
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        try {
            boolean inserted = false;
            try {
                ContentValues values = new ContentValues();
                values.put("name", localItem.getName());
                values.put("local_path", localItem.getPath());
                values.put("remote_path", remoteItem.getPath());
                // ContentValues stores the Boolean as 1 or 0, which is what the "1"/"0" selection
                // arguments in the other methods compare against.
                values.put("is_dir", localItem.isFolder());
                values.put("file_size", localItem.getFileSize());
                values.put("timestamp", localItem.getModifiedTime());
                if (writableDatabase.insert("local_items", null, values) != -1) {
                    inserted = true;
                }
                // Returning here still runs the finally block, so the connection is closed after
                // the result is computed.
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
     * Removes every row whose local path and folder flag both match, so a file and a folder
     * sharing a path are kept apart. True means at least one row was removed.
     */
    public boolean delete(Metadata localItem) {
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        try {
            boolean deleted = false;
            try {
                if (writableDatabase.delete("local_items", "local_path=? AND " +
                        "is_dir=?", new String[]{localItem.getPath(), localItem.isFolder() ?
                        "1" : "0"}) >= 1) {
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
     * Looks up a row by local path and folder flag and rebuilds a Metadata from the first match
     * only. Null means no row matched or the query failed.
     */
    public Metadata findByLocalPath(Metadata localItem) {
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        try {
            Metadata metadata = null;
            try {
                Cursor cursor = readableDatabase.query("local_items",
                        new String[]{"name", "remote_path", "local_path", "is_dir",
                                "file_size", "timestamp"},
                        "local_path=? AND is_dir=?",
                        new String[]{localItem.getPath(), localItem.isFolder() ? "1" : "0"},
                        null, null, null);
                // On a fresh cursor, moveToNext moves to the first row and returns false for an
                // empty result, leaving metadata null.
                if (cursor.moveToNext()) {
                    metadata = new Metadata();
                    metadata.setName(cursor.getString(cursor.getColumnIndex("name")));
                    // The rebuilt item carries the local path as its path.
                    metadata.setRawPath(cursor.getString(cursor.getColumnIndex("local_path")));
                    if (cursor.getInt(cursor.getColumnIndex("is_dir")) == 1) {
                        metadata.setFolder(true);
                    } else {
                        metadata.setFolder(false);
                    }
                    metadata.setFileSize(cursor.getLong(cursor.getColumnIndex("file_size")));
                    metadata.setModifiedTime(cursor.getLong(cursor.getColumnIndex("timestamp")));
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
     * Same lookup, but keyed on the stored remote path. The item returned still carries the local
     * path, name, flag, size and time.
     */
    public Metadata findByRemotePath(Metadata remoteItem) {
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        try {
            Metadata metadata = null;
            try {
                Cursor query = readableDatabase.query("local_items",
                        new String[]{"name", "remote_path", "local_path",
                                "is_dir", "file_size", "timestamp"},
                        "remote_path=? AND is_dir=?",
                        new String[]{remoteItem.getPath(), remoteItem.isFolder() ? "1" : "0"},
                        null, null, null);
                if (query.moveToNext()) {
                    metadata = new Metadata();
                    metadata.setName(query.getString(query.getColumnIndex("name")));
                    metadata.setRawPath(query.getString(query.getColumnIndex("local_path")));
                    if (query.getInt(query.getColumnIndex("is_dir")) == 1) {
                        metadata.setFolder(true);
                    } else {
                        metadata.setFolder(false);
                    }
                    metadata.setFileSize(query.getLong(query.getColumnIndex("file_size")));
                    metadata.setModifiedTime(query.getLong(query.getColumnIndex("timestamp")));
                }
                query.close();
            } catch (Exception ex) {
                Utils.logThrowable(ex);
            }
            return metadata;
        } finally {
            readableDatabase.close();
        }
    }

    /**
     * Refreshes only the size and modification time of the row found by local path and folder
     * flag; name and paths stay as inserted. Returns false when no row matched, for example an
     * item that was never inserted.
     */
    public boolean updateMetadata(Metadata localItem) {
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        try {
            boolean updated = false;
            try {
                String selection = "local_path=? AND is_dir=?";
                String[] selectionArgs = {localItem.getPath(), localItem.isFolder() ? "1" : "0"};
                ContentValues values = new ContentValues();
                values.put("file_size", localItem.getFileSize());
                values.put("timestamp", localItem.getModifiedTime());
                if (writableDatabase.update("local_items", values, selection, selectionArgs) >= 1) {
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
