/*
 * Opens the SQLite file that belongs to one SyncJob, at schema version 1, and on first creation
 * builds two tables of file entries, local_items and remote_items. Both tables hold a name, a
 * remote and a local path, a directory flag, a size and a timestamp, and remote_items also keeps
 * the parent remote path.
 */
package app.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SyncDatabaseHelper extends SQLiteOpenHelper {

    public SyncDatabaseHelper(Context context, SyncJob syncJob) {
        // For syncId "abc" the file is sync_abc.sqlite, the same name that SyncDao.deleteSync
        // removes, so each job's data is created and deleted with its row.
        super(context, syncJob.databaseFileName(), null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //Local files
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("CREATE TABLE IF NOT EXISTS local_items (");
        stringBuilder.append("id INTEGER PRIMARY KEY, ");
        stringBuilder.append("name TEXT, ");
        stringBuilder.append("remote_path TEXT, ");
        stringBuilder.append("local_path TEXT, ");
        stringBuilder.append("is_dir INTEGER, ");
        stringBuilder.append("file_size INTEGER, ");
        stringBuilder.append("timestamp INTEGER)");
        db.execSQL(stringBuilder.toString());
        // Indexes on both path columns let rows be found from either side of the pairing, and IF
        // NOT EXISTS makes a repeated run harmless.
        db.execSQL("CREATE INDEX IF NOT EXISTS local_items_path_idx ON local_items (local_path)");
        db.execSQL("CREATE INDEX IF NOT EXISTS local_items_remote_path_idx ON local_items (remote_path)");

        //Remote files
        stringBuilder = new StringBuilder();
        stringBuilder.append("CREATE TABLE IF NOT EXISTS remote_items (");
        stringBuilder.append("id INTEGER PRIMARY KEY, ");
        stringBuilder.append("name TEXT, ");
        stringBuilder.append("remote_path TEXT, ");
        stringBuilder.append("local_path TEXT, ");
        stringBuilder.append("parent_remote_path TEXT, ");
        stringBuilder.append("is_dir INTEGER, ");
        stringBuilder.append("file_size INTEGER, ");
        stringBuilder.append("timestamp INTEGER)");
        db.execSQL(stringBuilder.toString());
        db.execSQL("CREATE INDEX IF NOT EXISTS remote_items_local_path_idx ON remote_items (local_path)");
        db.execSQL("CREATE INDEX IF NOT EXISTS remote_items_path_idx ON remote_items (remote_path)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
