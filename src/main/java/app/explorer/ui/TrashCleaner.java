package app.explorer.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.storage.DatabaseHelper;
import app.util.Utils;

import java.io.File;

/**
 * Drops the trash records whose trashed file is gone, as after the trash folders were emptied.
 */
public class TrashCleaner implements Runnable {
    private final Context context;

    public TrashCleaner(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        try (Cursor cursor = db.query("trash_bin_2", new String[]{"id", "path"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                if (cursor.getString(1) == null || !new File(cursor.getString(1)).exists()) {
                    db.delete("trash_bin_2", "id=?", new String[]{String.valueOf(cursor.getLong(0))});
                }
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        } finally {
            db.close();
        }
    }
}
