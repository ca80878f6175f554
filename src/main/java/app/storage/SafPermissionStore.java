/*
 * Reads and writes saf_permission rows as SafPermission objects. Each method makes its own
 * DatabaseHelper, opens the database, does one query, insert or update, and closes the database in
 * finally. Errors are logged through Utils and not rethrown, so a failed write returns normally
 * and a failed read returns null.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.Utils;

public class SafPermissionStore {

    private Context context;

    public SafPermissionStore(Context context) {
        this.context = context;
    }

    /**
     * Returns the row whose permission_id matches, or null when there is no match or the query
     * throws; columns are read by position in the projection order.
     */
    public SafPermission findPermission(String permissionId) {
        SafPermission safFile = null;
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection = {
                "permission_id", "path_key", "host_key"
        };

        String selection = "permission_id=?";
        String[] selectionArgs = {
                permissionId
        };

        try {
            Cursor cursor = db.query("saf_permission", projection, selection, selectionArgs, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    safFile = new SafPermission();
                    safFile.setPermissionId(cursor.getString(0));
                    safFile.setPathKey(cursor.getString(1));
                    safFile.setHostKey(cursor.getString(2));
                }
                cursor.close();
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        } finally {
            try {
                db.close();
            } catch (Exception e) {
                Utils.logThrowable(e);
            }
        }

        return safFile;
    }

    /**
     * permission_id is the table's primary key, so inserting an existing id makes db.insert fail
     * and return -1, which is ignored here; the old row stays.
     */
    public void insertPermission(SafPermission safFile) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("permission_id", safFile.getPermissionId());
            values.put("path_key", safFile.getPathKey());
            values.put("host_key", safFile.getHostKey());
            db.insert("saf_permission", null, values);
        } catch (Exception e) {
            Utils.logThrowable(e);
        } finally {
            try {
                db.close();
            } catch (Exception e) {
                Utils.logThrowable(e);
            }
        }
    }

    /**
     * Matches rows on permission_id and overwrites all three columns; when no row matches, nothing
     * is written and no row is inserted.
     */
    public void updatePermission(SafPermission safFile) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("permission_id", safFile.getPermissionId());
            values.put("path_key", safFile.getPathKey());
            values.put("host_key", safFile.getHostKey());
            db.update("saf_permission", values, "permission_id=?", new String[]{safFile.getPermissionId()});
        } catch (Exception e) {
            Utils.logThrowable(e);
        } finally {
            try {
                db.close();
            } catch (Exception e) {
                Utils.logThrowable(e);
            }
        }
    }
}
