/*
 * Stores playlists and their items in the SQLite tables playlists and playlist_items, and rebuilds
 * Playlist objects from them. Every public method that touches the database opens it through
 * DatabaseHelper and closes it in a finally block. Exceptions are logged rather than thrown, so a
 * failure shows up as an empty list, a null, an id of -1 or a partial write. Reads map the
 * playlist rows first, close that cursor, then fill each playlist through loadItems. insert writes
 * the playlist row and then its items, and purgeTemporary combines the read, delete and update
 * methods.
 */
package app.playlist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.storage.DatabaseHelper;
import app.storage.ServerRepository;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.util.ArrayList;
import java.util.List;

public class PlaylistDao {
    private final DatabaseHelper dbHelper;
    private final Context context;

    public PlaylistDao(Context context) {
        this.context = context;
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Appends the playlist's stored items in ascending sort order. It does not close the database;
     * the calling read method closes its own handle in finally. Any exception while reading a row
     * ends the loop and is logged, and items added before it stay on the playlist.
     */
    private void loadItems(Playlist playlist) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ServerRepository serverRepo = new ServerRepository(context);

        Cursor cursor = null;
        try {
            // Columns 0 to 6 are read by position below, so the select list and the getters must
            // change together.
            String query = "SELECT id, server_uuid, file_path, file_name, file_size, timestamp, parent_path FROM playlist_items WHERE playlist_id=? ORDER BY sort ASC";
            cursor = db.rawQuery(query, new String[]{String.valueOf(playlist.getId())});
            while(cursor.moveToNext()) {
                PlaylistItem item = new PlaylistItem();
                item.setItemId(cursor.getLong(0));
                String uuid = cursor.getString(1);
                ServerInfo server = serverRepo.getServerInfo(uuid);
                item.setServer(server);

                Metadata metadata = new Metadata();
                metadata.setRawPath(cursor.getString(2));
                metadata.setName(cursor.getString(3));
                metadata.setFileSize(cursor.getLong(4));
                metadata.setModifiedTime(cursor.getLong(5));
                // Stored items are always files. Their parent is always a folder known only by
                // path, server id and protocol, with no name or size kept for it.
                metadata.setFolder(false);
                metadata.setServerId(uuid);
                metadata.setProtocolType(server.getProtocol());

                Metadata parent = new Metadata();
                parent.setRawPath(cursor.getString(6));
                parent.setFolder(true);
                parent.setServerId(uuid);
                parent.setProtocolType(server.getProtocol());
                metadata.setParent(parent);
                item.setMetadata(metadata);

                playlist.addItem(item);
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        } finally {
            if(cursor != null) cursor.close();
        }
    }

    /**
     * Writes each item as a row of this playlist and stores the new row id back on the item; it
     * does not add items to playlist.getItems(). The playlist must already have its row id. Rows
     * are inserted one at a time without a transaction, so an exception stops the loop and leaves
     * the earlier rows stored.
     */
    public void insertItems(List<PlaylistItem> items, Playlist playlist) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // When called from insert, items is the playlist's own list, so three items get sort
            // 3, 4 and 5. Only their relative order matters to loadItems.
            int sort = playlist.getItems().size();
            for(PlaylistItem item : items) {
                ServerInfo server = item.getServer();
                Metadata metadata = item.getMetadata();
                ContentValues itemValues = new ContentValues();
                itemValues.put("playlist_id", playlist.getId());
                itemValues.put("server_uuid", server.getId());
                itemValues.put("file_path", metadata.getPath());
                itemValues.put("file_name", metadata.getName());
                itemValues.put("file_size", metadata.getFileSize());
                itemValues.put("timestamp", metadata.getModifiedTime());
                itemValues.put("parent_path", metadata.getParent().getPath());
                // sort starts at the playlist's in-memory item count and rises by one per row.
                // updateItemOrder later rewrites it as 0, 1, 2… in list order.
                itemValues.put("sort", sort++);
                // SQLiteDatabase.insert returns -1 when the row is not written, and that -1
                // becomes the item's id.
                long id = db.insert("playlist_items", null, itemValues);
                item.setItemId(id);
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        } finally {
            db.close();
        }
    }

    public void insert(Playlist playlist) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Stays -1 if the insert throws or db.insert reports failure, and in both cases no items
        // are written.
        long rowId = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("title", playlist.getTitle());
            // Booleans are stored as 1 or 0, and the readers treat only 1 as true.
            values.put("created_by_user", playlist.isCreatedByUser() ? 1 : 0);
            values.put("now_playing", playlist.isNowPlaying() ? 1 : 0);
            values.put("playing_item_index", playlist.getPlayingItemIndex());
            rowId = db.insert("playlists", null, values);
            playlist.setId(rowId);
        } catch (Exception e) {
            Utils.logThrowable(e);
        } finally {
            db.close();
        }

        // insertItems opens and closes its own handle, so it runs after this method's handle is
        // closed.
        if(rowId > -1) {
            // Add items
            insertItems(playlist.getItems(), playlist);
        }
    }

    /**
     * Deletes the playlist row and then its item rows as two separate statements. If the second
     * fails, the item rows remain.
     */
    public void delete(Playlist playlist) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.delete("playlists", "id=?",
                    new String[]{String.valueOf(playlist.getId())});

            db.delete("playlist_items", "playlist_id=?",
                    new String[]{String.valueOf(playlist.getId())});
        } catch (Exception e) {
            Utils.logThrowable(e);
        } finally {
            db.close();
        }
    }

    /**
     * Returns every playlist, temporary or not, each with its items loaded. The query has no ORDER
     * BY, so the order is whatever SQLite returns.
     */
    public List<Playlist> getAllPlaylists() {
        List<Playlist> list = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            // Query the playlists table
            Cursor cursor = db.query("playlists", new String[] {"id", "title", "created_by_user", "now_playing", "playing_item_index"},
                    null, null, null, null, null);

            while(cursor.moveToNext()) {
                Playlist playlist = new Playlist();
                playlist.setId(cursor.getLong(0));
                playlist.setTitle(cursor.getString(1));
                playlist.setCreatedByUser(cursor.getInt(2) == 1);
                playlist.setNowPlaying(cursor.getInt(3) == 1);
                playlist.setPlayingItemIndex(cursor.getInt(4));
                list.add(playlist);
            }

            cursor.close();

            // Load the items of each playlist after the playlist cursor is closed.
            for(Playlist playlist : list) {
                loadItems(playlist);
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        } finally {
            db.close();
        }

        return list;
    }

    /**
     * Returns null when no row has this id, or when an exception occurs before the row is read.
     * Only the first matching row is used.
     */
    public Playlist getPlaylist(long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Playlist playlist = null;
        try {
            Cursor cursor = db.query("playlists", new String[] {"title", "created_by_user", "now_playing", "playing_item_index"},
                    "id=?", new String[] {String.valueOf(id)}, null, null, null);

            if(cursor.moveToNext()) {
                playlist = new Playlist();
                playlist.setId(id);
                playlist.setTitle(cursor.getString(0));
                playlist.setCreatedByUser(cursor.getInt(1) == 1);
                playlist.setNowPlaying(cursor.getInt(2) == 1);
                playlist.setPlayingItemIndex(cursor.getInt(3));
            }

            cursor.close();

            if(playlist != null) {
                loadItems(playlist);
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        } finally {
            db.close();
        }
        return playlist;
    }

    public List<Playlist> getCreatedByUserPlaylists() {
        List<Playlist> list = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            // The SQL keeps only rows with created_by_user = 1, so every returned playlist has
            // that flag set.
            String query = "SELECT id, title, created_by_user, now_playing, playing_item_index FROM playlists WHERE created_by_user=1";
            Cursor cursor = db.rawQuery(query, null);
            while(cursor.moveToNext()) {
                Playlist playlist = new Playlist();
                playlist.setId(cursor.getLong(0));
                playlist.setTitle(cursor.getString(1));
                playlist.setCreatedByUser(cursor.getInt(2) == 1);
                playlist.setNowPlaying(cursor.getInt(3) == 1);
                playlist.setPlayingItemIndex(cursor.getInt(4));
                list.add(playlist);
            }
            cursor.close();
            for(Playlist playlist : list) {
                loadItems(playlist);
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        } finally {
            db.close();
        }
        return list;
    }

    /**
     * Deletes rows by item id one by one. Neither the in-memory playlist nor the remaining sort
     * values change, and gaps in sort do not disturb the ordering in loadItems.
     */
    public void deleteItems(List<PlaylistItem> list) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            for(PlaylistItem item : list) {
                db.delete("playlist_items", "id=?",
                        new String[]{String.valueOf(item.getItemId())});
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        } finally {
            db.close();
        }
    }

    /**
     * Loads every playlist with its items and deletes each one not created by the user, together
     * with its items. User playlists flagged now playing keep their rows but lose the flag. Each
     * delete or update opens and closes its own database handle.
     */
    public void purgeTemporary() {
        List<Playlist> all = getAllPlaylists();
        for(Playlist playlist : all) {
            if(!playlist.isCreatedByUser()) {
                delete(playlist);
            } else if(playlist.isNowPlaying()) {
                // Keep user playlists, but clear their now playing flag.
                playlist.setNowPlaying(false);
                update(playlist);
            }
        }
    }

    /**
     * Rewrites sort as 0, 1, 2… following the current in-memory order, matching rows by item id.
     * For example, after items [a, b, c] become [c, a, b], c gets 0, a gets 1 and b gets 2.
     */
    public void updateItemOrder(Playlist playlist) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            int sort = 0;
            for(PlaylistItem item : playlist.getItems()) {
                ContentValues values = new ContentValues();
                values.put("sort", sort++);
                db.update("playlist_items", values, "id=?", new String[]{String.valueOf(item.getItemId())});
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        } finally {
            db.close();
        }
    }

    /**
     * Writes the title, now-playing flag and playing index only; created_by_user and the items are
     * left as stored.
     */
    public void update(Playlist playlist) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("title", playlist.getTitle());
            values.put("now_playing", playlist.isNowPlaying() ? 1 : 0);
            values.put("playing_item_index", playlist.getPlayingItemIndex());
            db.update("playlists", values, "id=?", new String[]{String.valueOf(playlist.getId())});
        } catch (Exception e) {
            Utils.logThrowable(e);
        } finally {
            db.close();
        }
    }
}
