/*
 * Keeps a record of trashed files in the "trash_bin_2" table through DatabaseHelper: each row
 * links a file's path inside the trash to its original path and the time it was trashed. Rows are
 * added by insert and removed by id, by path or all at once, and loadAll returns the rows oldest
 * first. Each method opens the database, does one operation and closes it in finally, so no
 * connection is held between calls. Errors are logged and swallowed, so callers receive no failure
 * signal; loadAll then returns whatever it had collected.
 */
package app.explorer.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.storage.DatabaseHelper;

public class TrashDatabase {
    private DatabaseHelper database;
    private Context context;

    public TrashDatabase(Context context) {
        this.context = context;
        database = new DatabaseHelper(context);
    }

    /**
     * The item's id and trash time are not written; trash_time is always the current time in
     * milliseconds, and the id is left to the table.
     */
    public void insert(TrashItem item) {
        SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("path", item.getPath());
            contentValues.put("original_path", item.getOriginalPath());
            contentValues.put("trash_time", new Date().getTime());
            sqLiteDatabase.insert("trash_bin_2", null, contentValues);
        } catch (Exception e) {
            Utils.logThrowable(e);
        } finally {
            try {
                sqLiteDatabase.close();
            } catch (Exception e) {
                Utils.logThrowable(e);
            }
        }
    }

    /**
     * Matches on the id that loadAll read from the table, so the item must come from loadAll.
     */
    public void deleteById(TrashItem item) {
        SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();
        try {
            sqLiteDatabase.delete("trash_bin_2", "id=?", new String[]{String.valueOf(item.getId())});
        } catch (Exception e) {
            Utils.logThrowable(e);
        } finally {
            try {
                sqLiteDatabase.close();
            } catch (Exception e) {
                Utils.logThrowable(e);
            }
        }
    }

    public void clearAll() {
        SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();
        try {
            sqLiteDatabase.delete("trash_bin_2", null, null);
        } catch (Exception e) {
            Utils.logThrowable(e);
        } finally {
            try {
                sqLiteDatabase.close();
            } catch (Exception e) {
                Utils.logThrowable(e);
            }
        }
    }

    /**
     * The path goes through File.getPath(), which normalizes it, e.g. "/a/b/" becomes "/a/b", so
     * it matches only when the stored path has the same normalized form.
     */
    public void deleteByPath(Metadata metadata) {
        SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();
        try {
            sqLiteDatabase.delete("trash_bin_2", "path=?", new String[]{new File(metadata.getPath()).getPath()});
        } catch (Exception e) {
            Utils.logThrowable(e);
        } finally {
            try {
                sqLiteDatabase.close();
            } catch (Exception e) {
                Utils.logThrowable(e);
            }
        }
    }

    public List<TrashItem> loadAll() {
        List<TrashItem> list = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = database.getReadableDatabase();
        // The getLong and getString indices below follow this column order, so both must change
        // together.
        String[] columns = new String[]{"id", "path", "original_path", "trash_time"};
        try {
            Cursor query = sqLiteDatabase.query("trash_bin_2", columns, null, null, null, null, "trash_time ASC");
            if (query != null) {
                while (query.moveToNext()) {
                    TrashItem trashItem = new TrashItem();
                    trashItem.setId(query.getLong(0));
                    trashItem.setPath(query.getString(1));
                    trashItem.setOriginalPath(query.getString(2));
                    trashItem.setTrashTime(new Date(query.getLong(3)));
                    // Skip entries whose trashed file no longer exists
                    if (new File(trashItem.getPath()).exists()) {
                        list.add(trashItem);
                    }
                }
                query.close();
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        } finally {
            try {
                sqLiteDatabase.close();
            } catch (Exception e) {
                Utils.logThrowable(e);
            }
        }
        return list;
    }
}
