/*
 * Creates and migrates the app's local SQLite database "db.sqlite", which holds settings,
 * per-server info and properties, favorites, ads, folder backup and sync records, trash entries,
 * SAF permissions and playlists. SQLiteOpenHelper runs onCreate when the file has no schema yet,
 * and runs onUpgrade when the stored version is below DATABASE_VERSION. Every statement uses IF
 * NOT EXISTS, so running it again on a database that already has the object does nothing. This
 * lets onUpgrade re-issue the table and index definitions for any older version without tracking
 * which version added what.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.Utils;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Every helper built with this name opens the same database file, so each store that makes its
     * own DatabaseHelper works on one shared database.
     */
    private static final String DB_NAME = "db.sqlite";
    private final Context context;

    // UPGRADE THIS WHEN YOU CHANGE THE DATABASE (typically if you add columns)
    private static final int DATABASE_VERSION = 7;


    /**
     * The file is not opened here; opening, and any onCreate or onUpgrade, happens on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Builds the full current schema in one pass, including columns that onUpgrade has to add to
     * older files with ALTER TABLE.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql;

        // Settings are key/value rows, and the index on key is for lookups by name.
        sql = "CREATE TABLE IF NOT EXISTS settings(id INTEGER PRIMARY KEY, key TEXT, value TEXT)";
        db.execSQL(sql);

        sql = "CREATE INDEX IF NOT EXISTS settings_idx ON settings(key)";
        db.execSQL(sql);

        // One row per server, found by server_uuid through the index that follows.
        sql = "CREATE TABLE IF NOT EXISTS server_info (" +
                "id INTEGER PRIMARY KEY, " +
                "server_uuid TEXT, " +
                "protocol_type TEXT, " +
                "display_name TEXT)";
        db.execSQL(sql);

        sql = "CREATE INDEX IF NOT EXISTS server_info_idx ON server_info(server_uuid)";
        db.execSQL(sql);

        // Extra key/value properties attached to a server by server_uuid rather than by a foreign
        // key.
        sql = "CREATE TABLE IF NOT EXISTS server_props " +
                "(id INTEGER PRIMARY KEY, server_uuid TEXT, key TEXT, value TEXT)";
        db.execSQL(sql);

        sql = "CREATE INDEX IF NOT EXISTS server_props_idx ON server_props(server_uuid)";
        db.execSQL(sql);

        // Favorites are indexed by path, so lookups of a favorite by its file path use the index.
        sql = "CREATE TABLE IF NOT EXISTS favorites_3 (" +
                "id INTEGER PRIMARY KEY, " +
                "name TEXT, path TEXT, size INTEGER," +
                "parent_path TEXT, is_dir INTEGER, timestamp REAL, " +
                "protocol_type TEXT, server_uuid TEXT, sort INTEGER, type TEXT, file_opened_time REAL)";
        db.execSQL(sql);

        sql = "CREATE INDEX IF NOT EXISTS favorites_3_idx ON favorites_3(path)";
        db.execSQL(sql);

        // Per-favorite key/value rows, linked to favorites_3 through favorite_id and indexed on
        // it.
        sql = "CREATE TABLE IF NOT EXISTS favorites_props (" +
                "id INTEGER PRIMARY KEY, " +
                "favorite_id INTEGER, " +
                "prop_key TEXT, " +
                "prop_value TEXT)";
        db.execSQL(sql);

        sql = "CREATE INDEX IF NOT EXISTS favorites_props_idx ON favorites_props(favorite_id)";
        db.execSQL(sql);

        // Because app_id is UNIQUE, a second insert with the same app_id fails unless the caller
        // chooses a conflict rule.
        sql = "CREATE TABLE IF NOT EXISTS ads (" +
                "id INTEGER PRIMARY KEY, " +
                "app_id INTEGER UNIQUE, " +
                "link TEXT, " +
                "image_name TEXT, " +
                "version INTEGER, " +
                "adtype INTEGER, " +
                "ad_percentage INTEGER, " +
                "title TEXT, " +
                "message TEXT, " +
                "status INTEGER, " +
                "others TEXT" +
                ")";
        db.execSQL(sql);

        // local_folder_path is UNIQUE, so one local folder can have only one backup record.
        sql = "CREATE TABLE IF NOT EXISTS file_backup_info (" +
                "id INTEGER PRIMARY KEY, " +
                "server_uuid TEXT, last_backup_time INTEGER, " +
                "backup_status TEXT, remote_folder_path TEXT, " +
                "remote_folder_name TEXT, local_folder_path TEXT UNIQUE, " +
                "local_folder_name TEXT, uploading_file_name TEXT, " +
                "enable_auto_backup INTEGER)";
        db.execSQL(sql);
        sql = "CREATE INDEX IF NOT EXISTS file_backup_info_idx ON file_backup_info(server_uuid)";
        db.execSQL(sql);

        // Tracks each backed-up file against its backup_info_id; the index covers local_path,
        // remote_relative_path and backup_info_id in that order, so it also serves lookups by
        // local_path alone.
        sql = "CREATE TABLE IF NOT EXISTS file_backup_data (" +
                "id INTEGER PRIMARY KEY, " +
                "local_path TEXT, " +
                " remote_relative_path TEXT, " +
                "remote_timestamp REAL, " +
                "remote_size INTEGER, " +
                "backup_info_id INTEGER)";
        db.execSQL(sql);
        sql = "CREATE INDEX IF NOT EXISTS file_backup_data_idx " +
                "ON file_backup_data(local_path, remote_relative_path, backup_info_id)";
        db.execSQL(sql);

        // sync_id is a TEXT primary key, not an integer rowid alias, so SQLite does not generate
        // it and the caller must supply one per row.
        sql = "CREATE TABLE IF NOT EXISTS file_sync_info (" +
                "sync_id TEXT PRIMARY KEY, " +
                "server_uuid TEXT, last_sync_time INTEGER, " +
                "sync_status TEXT, remote_folder_path TEXT, " +
                "remote_folder_name TEXT, local_folder_path TEXT UNIQUE, " +
                "local_folder_name TEXT, sync_direction TEXT, " +
                "auto_sync INTEGER)";
        db.execSQL(sql);

        sql = "CREATE INDEX IF NOT EXISTS file_sync_info_idx ON file_sync_info(server_uuid)";
        db.execSQL(sql);

        // Key/value properties for a sync record, joined through the text sync_id.
        sql = "CREATE TABLE IF NOT EXISTS sync_info_props (" +
                "id INTEGER PRIMARY KEY, " +
                "sync_id TEXT, key TEXT, value TEXT" +
                ")";
        db.execSQL(sql);

        sql = "CREATE INDEX IF NOT EXISTS sync_info_props_idx ON sync_info_props(sync_id)";
        db.execSQL(sql);

        // path is UNIQUE, so the same trashed path cannot be recorded twice.
        sql = "CREATE TABLE IF NOT EXISTS trash_bin_2 (id INTEGER PRIMARY KEY, path TEXT UNIQUE, " +
                "original_path TEXT, trash_time REAL)";
        db.execSQL(sql);

        // permission_id is the TEXT primary key that SafPermissionStore looks up and updates by.
        sql = "CREATE TABLE IF NOT EXISTS saf_permission (" +
                "permission_id TEXT PRIMARY KEY, " +
                "path_key TEXT, " +
                "host_key TEXT)";
        db.execSQL(sql);

        // Playlist table for playlists metadata
        sql = "CREATE TABLE IF NOT EXISTS playlists (" +
                "id INTEGER PRIMARY KEY, " +
                "title TEXT, " +
                "created_by_user INTEGER, " +
                "now_playing INTEGER, " +
                "playing_item_index INTEGER DEFAULT 0, " +
                "sort INTEGER DEFAULT 0)";
        // playing_item_index and sort default to 0 when an insert leaves them out.
        db.execSQL(sql);

        // Playlist items table for files in playlists
        sql = "CREATE TABLE IF NOT EXISTS playlist_items (" +
                "id INTEGER PRIMARY KEY, " +
                "playlist_id INTEGER NOT NULL, " +
                "server_uuid TEXT NOT NULL, " +
                "file_path TEXT NOT NULL, " +
                "file_name TEXT NOT NULL, " +
                "file_size INTEGER, " +
                "timestamp REAL, " +
                "parent_path TEXT, " +
                "artist TEXT, " +
                "sort INTEGER DEFAULT 0)";
        // playlist_id, server_uuid, file_path and file_name are NOT NULL, so an insert missing any
        // of them fails.
        db.execSQL(sql);
    }

    /**
     * Brings an older file up to the schema of onCreate by creating whatever tables and indexes
     * are missing and adding later columns, whatever oldVersion is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Makes no change when the stored version is not below the target.
        if(oldVersion >= newVersion) {
            return;
        }

        // This definition has no enable_auto_backup column; the ALTER further down adds it, so
        // both a table created here and an older existing table end up with it.
        String sql = "CREATE TABLE IF NOT EXISTS file_backup_info (" +
                "id INTEGER PRIMARY KEY, " +
                "server_uuid TEXT, last_backup_time INTEGER, " +
                "backup_status TEXT, remote_folder_path TEXT, " +
                "remote_folder_name TEXT, local_folder_path TEXT UNIQUE, " +
                "local_folder_name TEXT, uploading_file_name TEXT)";
        db.execSQL(sql);

        // Created without sync_direction and auto_sync; the two ALTER statements below add them,
        // and they must run after this CREATE so the table exists.
        sql = "CREATE TABLE IF NOT EXISTS file_sync_info (" +
                "sync_id TEXT PRIMARY KEY, " +
                "server_uuid TEXT, last_sync_time INTEGER, " +
                "sync_status TEXT, remote_folder_path TEXT, " +
                "remote_folder_name TEXT, local_folder_path TEXT UNIQUE, " +
                "local_folder_name TEXT)";
        db.execSQL(sql);

        sql = "CREATE TABLE IF NOT EXISTS favorites_3 (" +
                "id INTEGER PRIMARY KEY, " +
                "name TEXT, path TEXT, size INTEGER," +
                "parent_path TEXT, is_dir INTEGER, timestamp REAL, " +
                "protocol_type TEXT, server_uuid TEXT, sort INTEGER, type TEXT, file_opened_time REAL)";
        db.execSQL(sql);

        sql = "CREATE TABLE IF NOT EXISTS favorites_props (" +
                "id INTEGER PRIMARY KEY, " +
                "favorite_id INTEGER, " +
                "prop_key TEXT, " +
                "prop_value TEXT)";
        db.execSQL(sql);

        // 避免出现`settings`表不存在的情况
        sql = "CREATE TABLE IF NOT EXISTS settings(id INTEGER PRIMARY KEY, key TEXT, value TEXT)";
        db.execSQL(sql);

        // SQLite has no ADD COLUMN IF NOT EXISTS, so the ALTER is attempted and the
        // SQLiteException it throws when the column is already present is caught, letting the rest
        // of the upgrade continue.
        String alterSql = "ALTER TABLE file_sync_info ADD COLUMN sync_direction TEXT";

        try{
            db.execSQL(alterSql);
        } catch(SQLiteException e){
            Utils.logDebug("The column exits. No nothing");
        }

        // DEFAULT 0 makes rows that existed before this column read auto_sync as 0.
        alterSql = "ALTER TABLE file_sync_info ADD COLUMN auto_sync INTEGER DEFAULT 0";

        try{
            db.execSQL(alterSql);
        } catch(SQLiteException e){
            Utils.logDebug("The column exits. No nothing");
        }

        // Same try-and-catch pattern, for the backup table created or kept above.
        String alterSql1 = "ALTER TABLE file_backup_info ADD COLUMN enable_auto_backup INTEGER";

        try{
            db.execSQL(alterSql1);
        } catch(SQLiteException e){
            Utils.logDebug("The column exits. No nothing");
        }

        // Created before the index on file_backup_data further down, which needs the table to
        // exist.
        sql = "CREATE TABLE IF NOT EXISTS file_backup_data (" +
                "id INTEGER PRIMARY KEY, " +
                "local_path TEXT, " +
                " remote_relative_path TEXT, " +
                "remote_timestamp REAL, " +
                "remote_size INTEGER, " +
                "backup_info_id INTEGER)";
        db.execSQL(sql);

        sql = "CREATE TABLE IF NOT EXISTS sync_info_props (" +
                "id INTEGER PRIMARY KEY, " +
                "sync_id TEXT, key TEXT, value TEXT" +
                ")";
        db.execSQL(sql);

        // Indexes are created after their tables, and IF NOT EXISTS makes them no-ops when an
        // earlier version already made them.
        sql = "CREATE INDEX IF NOT EXISTS sync_info_props_idx ON sync_info_props(sync_id)";
        db.execSQL(sql);

        sql = "CREATE TABLE IF NOT EXISTS saf_permission (" +
                "permission_id TEXT PRIMARY KEY, " +
                "path_key TEXT, " +
                "host_key TEXT)";
        db.execSQL(sql);

        sql = "CREATE INDEX IF NOT EXISTS settings_idx ON settings(key)";
        db.execSQL(sql);

        sql = "CREATE INDEX IF NOT EXISTS server_info_idx ON server_info(server_uuid)";
        db.execSQL(sql);

        sql = "CREATE INDEX IF NOT EXISTS server_props_idx ON server_props(server_uuid)";
        db.execSQL(sql);

        sql = "CREATE INDEX IF NOT EXISTS favorites_3_idx ON favorites_3(path)";
        db.execSQL(sql);

        sql = "CREATE INDEX IF NOT EXISTS favorites_props_idx ON favorites_props(favorite_id)";
        db.execSQL(sql);

        sql = "CREATE INDEX IF NOT EXISTS file_backup_info_idx ON file_backup_info(server_uuid)";
        db.execSQL(sql);

        sql = "CREATE INDEX IF NOT EXISTS file_backup_data_idx " +
                "ON file_backup_data(local_path, remote_relative_path, backup_info_id)";
        db.execSQL(sql);

        sql = "CREATE INDEX IF NOT EXISTS file_sync_info_idx ON file_sync_info(server_uuid)";
        db.execSQL(sql);

        // The same definition as in onCreate; an existing trash_bin_2 keeps its rows.
        sql = "CREATE TABLE IF NOT EXISTS trash_bin_2 (" +
                "id INTEGER PRIMARY KEY, " +
                "path TEXT UNIQUE, " +
                "original_path TEXT, " +
                "trash_time REAL)";
        db.execSQL(sql);

        // Playlist table for playlists metadata
        sql = "CREATE TABLE IF NOT EXISTS playlists (" +
                "id INTEGER PRIMARY KEY, " +
                "title TEXT, " +
                "created_by_user INTEGER, " +
                "now_playing INTEGER, " +
                "playing_item_index INTEGER DEFAULT 0, " +
                "sort INTEGER DEFAULT 0)";
        // For files that predate playlists this adds the table; otherwise IF NOT EXISTS leaves the
        // existing table and its rows as they are.
        db.execSQL(sql);

        // Playlist items table for files in playlists
        sql = "CREATE TABLE IF NOT EXISTS playlist_items (" +
                "id INTEGER PRIMARY KEY, " +
                "playlist_id INTEGER NOT NULL, " +
                "server_uuid TEXT NOT NULL, " +
                "file_path TEXT NOT NULL, " +
                "file_name TEXT NOT NULL, " +
                "file_size INTEGER, " +
                "timestamp REAL, " +
                "parent_path TEXT, " +
                "artist TEXT, " +
                "sort INTEGER DEFAULT 0)";
        // Adds playlist_items with the same NOT NULL columns as onCreate, so fresh and upgraded
        // files share one definition.
        db.execSQL(sql);
    }
}
