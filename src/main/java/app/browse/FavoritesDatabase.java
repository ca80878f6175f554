/*
 * Keeps favorites and recent entries in SQLite: one favorites_3 row per entry, with its type
 * column holding a Category name, plus key/value rows in favorites_props linked by favorite_id to
 * that row's id. New rows come from insertEntry. Reads go through findFavorite, which returns one
 * match by path, server and category, or through listFavorites, which loads a whole category and
 * merges in its props. Each method gets a fresh handle from the helper and closes it in finally,
 * so nothing stays open between calls. Exceptions are logged and swallowed, so a failure shows up
 * as null, a partial result or no effect, never as a thrown error.
 */
package app.browse;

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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

/**
 * Interface to database storing information about user bookmarks.
 *
 */
public class FavoritesDatabase {
    /**
     * Supplies a new handle for each call, and the calling method closes that handle itself.
     */
    private DatabaseHelper dbHelper;
    private Context context;
    
    /**
     * The context is kept because listFavorites builds a ServerRepository from it on every call.
     */
    public FavoritesDatabase(final Context context) {
        super();
        this.context = context;
        this.dbHelper = new DatabaseHelper(context);
    }

    /**
     * Queries by the metadata's path, the server's id and the category name, and builds an item
     * from the first matching row only, because the loop breaks after one row. Returns null when
     * no row matches. The given serverInfo is attached as it is rather than looked up, and props
     * are not loaded, unlike listFavorites.
     */
    private FavoriteItem findFavorite(final Metadata metadata, final ServerInfo serverInfo, FavoriteItem.Category category)
    {
        FavoriteItem item = null;

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        // The order of this array fixes the cursor indexes 0 to 10 read below, so adding or moving
        // a column means renumbering every getter call.
        final String[] columns = new String[] { "server_uuid", "protocol_type", "path", "name", "is_dir", "size",
                "timestamp", "parent_path", "sort", "file_opened_time", "id" };
        String criteria = "path=? and server_uuid=? and type=?";
        String[] args = new String[] { metadata.getPath(), serverInfo.getId(), category.toString() };

        Cursor cursor = db.query("favorites_3", columns, criteria, args, null, null, null);

        try {
            while (cursor.moveToNext()) {
                item = new FavoriteItem();
                Metadata md = new Metadata();
                md.setServerId(cursor.getString(0));
                md.setProtocolType(StorageProtocol.valueOf(cursor.getString(1)));
                md.setRawPath(cursor.getString(2));
                md.setName(cursor.getString(3));

                // insertEntry writes 1 for folders and 0 otherwise; any other stored value reads
                // as a file.
                if (cursor.getInt(4) == 1)
                    md.setFolder(true);
                else
                    md.setFolder(false);

                md.setFileSize(cursor.getLong(5));
                md.setModifiedTime(cursor.getLong(6));
                item.setMetadata(md);

                // A null or empty parent_path leaves the parent unset. Otherwise the name is the
                // last path segment, so /docs/work gives a folder named work.
                String parentPath = cursor.getString(7);
                if (Utils.isNotEmpty(parentPath)) {
                    // We only store parent path, so create a parent folder item
                    Metadata parent = new Metadata();
                    parent.setRawPath(parentPath);
                    parent.setName(FilenameUtils.getName(parentPath));
                    parent.setFolder(true);
                    md.setParent(parent);
                }

                item.setSortOrder(cursor.getLong(8));
                // Epoch milliseconds, as written by insertEntry and updateOpenedTime.
                long openedTime = cursor.getLong(9);
                item.setOpenedTime(new Date(openedTime));
                item.setRowId(cursor.getLong(10));
                item.setServerInfo(serverInfo);

                break;
            }
            cursor.close();
        }
        catch (Exception ex) {
            Utils.logThrowable(ex);
        }
        finally {
            // Closing here means the handle is released whether or not the query failed.
            try {
                db.close();
            }
            catch (Exception ex) {
                Utils.logThrowable(ex);
            }
        }

        return item;
    }

    /**
     * Deletes Recents rows only and leaves RecentsOnPicker rows in place. listFavorites first runs
     * its own cleanup pass, then deleteFavorites removes the rows that remain.
     */
    public void clearRecents()
    {
        List<FavoriteItem> recents = this.listFavorites(FavoriteItem.Category.Recents);
        this.deleteFavorites(recents);
    }

    /**
     * Deletes the Favorites row for this path and server together with its props, and does nothing
     * if there is none. If duplicate rows exist, only the first one found is removed.
     */
    public void removeFavorite(final Metadata metadata, final ServerInfo serverInfo)
    {
        FavoriteItem item = this.findFavorite(metadata, serverInfo, FavoriteItem.Category.Favorites);
        if (item != null) {
            List<FavoriteItem> recents = new ArrayList<FavoriteItem>();
            recents.add(item);
            this.deleteFavorites(recents);
        }
    }

    /**
     * Removes each item's main row and its props by row id, all on one writable handle. An
     * exception stops the loop, so later items stay stored. An empty list just opens and closes
     * the database.
     */
    public void deleteFavorites(final List<FavoriteItem> items) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            for (FavoriteItem item : items) {
                // One argument array serves both deletes because favorite_id holds the favorites_3
                // id.
                String[] args = new String[] { String.valueOf(item.getRowId()) };

                // Remove from favorites table
                db.delete("favorites_3", "id=?", args);

                // Remove from favorites props table
                db.delete("favorites_props", "favorite_id=?", args);
            }
        }
        catch (Exception ex) {
            Utils.logThrowable(ex);
        }
        finally {
            try {
                db.close();
            }
            catch (Exception ex) {
                Utils.logThrowable(ex);
            }
        }
    }

    // ------------------------------------------------------------------------
    // - Public methods
    // ------------------------------------------------------------------------
    public FavoriteItem getFavorite(final Metadata metadata, final ServerInfo serverInfo)
    {
        return findFavorite(metadata, serverInfo, FavoriteItem.Category.Favorites);
    }

    /**
     * Loads every row of the category and attaches its props. It then drops entries whose server
     * is no longer known to ServerRepository and, for Recents only, entries last opened more than
     * two weeks ago. Dropped entries are also deleted from the database. Each kept item gets the
     * ServerInfo looked up by its stored server id.
     */
    public List<FavoriteItem> listFavorites(FavoriteItem.Category type) {
        List<FavoriteItem> entries = new ArrayList<FavoriteItem>();
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        final String[] columns = new String[] { "server_uuid", "protocol_type", "path", "name", "is_dir", "size",
                "timestamp", "parent_path", "sort", "file_opened_time", "id" };
        String criteria = "type=?";
        String[] args = new String[] { type.toString() };
        // Favorites come back in their stored sort order. Both recents categories come back newest
        // opened first.
        String sortOrder = "sort ASC";
        if (type == FavoriteItem.Category.Recents || type == FavoriteItem.Category.RecentsOnPicker)
            sortOrder = "file_opened_time DESC";

        // Load items from favorites table
        Cursor cursor = db.query("favorites_3", columns, criteria, args, null, null, sortOrder);
        try {
            while (cursor.moveToNext()) {
                FavoriteItem item = new FavoriteItem();
                Metadata metadata = new Metadata();
                metadata.setServerId(cursor.getString(0));
                metadata.setProtocolType(StorageProtocol.valueOf(cursor.getString(1)));
                metadata.setRawPath(cursor.getString(2));
                metadata.setName(cursor.getString(3));

                if (cursor.getInt(4) == 1)
                    metadata.setFolder(true);
                else
                    metadata.setFolder(false);

                metadata.setFileSize(cursor.getLong(5));
                metadata.setModifiedTime(cursor.getLong(6));
                item.setMetadata(metadata);

                String parentPath = cursor.getString(7);
                if (Utils.isNotEmpty(parentPath)) {
                    // We only store parent path, so create a parent folder item
                    Metadata parent = new Metadata();
                    parent.setRawPath(parentPath);
                    parent.setName(FilenameUtils.getName(parentPath));
                    parent.setFolder(true);
                    metadata.setParent(parent);
                }

                item.setSortOrder(cursor.getLong(8));
                long openedTime = cursor.getLong(9);
                item.setOpenedTime(new Date(openedTime));
                item.setRowId(cursor.getLong(10));
                         
                entries.add(item);
            }
            cursor.close();
          
            // Load props for favorites
            cursor = db.query("favorites_props", new String[] { "favorite_id", "prop_key", "prop_value" }, null, null, null, null, null);
            while (cursor.moveToNext()) {
                long favoriteId = cursor.getLong(0);
                final String key = cursor.getString(1);
                final String value = cursor.getString(2);

                // Find the favorite
                for (FavoriteItem item : entries) {
                    if (favoriteId == item.getRowId()) {
                        item.getProps().put(key, value);
                        Metadata metadata = item.getMetadata();
                        // For these three protocols, SharedDriveID carries back the download URL
                        // that insertEntry saved. For other protocols the value stays only in
                        // getProps.
                        if (key.equals("SharedDriveID")) {
                            if (metadata.getProtocolType().equals(StorageProtocol.ProtocolTypeGoogleDrive) || 
                                    metadata.getProtocolType().equals(StorageProtocol.ProtocolTypeOneDrive) || 
                                    metadata.getProtocolType().equals(StorageProtocol.ProtocolTypeAliyun)) 
                            {
                                metadata.setDownloadUrl(value);
                            }
                        }
                        break;
                    }
                }
            }
            cursor.close();
        }
        catch (Exception ex) {
            Utils.logThrowable(ex);
        }
        finally {
            try {
                db.close();
            }
            catch (Exception ex) {
                Utils.logThrowable(ex);
            }
        }

        // The cutoff is now minus 14 days, since adding two weeks works in seven-day steps. An
        // entry opened 14 days and one minute ago is dropped; one opened exactly at the cutoff is
        // kept because before is strict.
        Calendar cutoff = Calendar.getInstance();
        cutoff.setTime(new Date());
        // Limit recents to two weeks
        cutoff.add(Calendar.WEEK_OF_MONTH, -2);
        Date oldestDate = cutoff.getTime();

        // Outdated recents or entries of deleted servers will get removed from list
        List<FavoriteItem> deleteItems = new ArrayList<FavoriteItem>();

        ServerRepository repo = new ServerRepository(this.context);
        for (FavoriteItem item : entries) {
            ServerInfo serverInfo = repo.getServerInfo(item.getMetadata().getServerId());
            boolean valid = true;
            // Only Recents age out, while Favorites and RecentsOnPicker are kept at any age. An
            // unknown server invalidates an entry of any category.
            if (type.equals(FavoriteItem.Category.Recents)) {
                Date openedTime = item.getOpenedTime();
                valid = !openedTime.before(oldestDate);
            }
            if (serverInfo == null)
                valid = false;

            // Kept items get their server attached here; findFavorite results never pass through
            // this step.
            if (valid)
                item.setServerInfo(serverInfo);
            else
                deleteItems.add(item);
        }

        // Remove items from database and the user's list
        deleteFavorites(deleteItems);
        entries.removeAll(deleteItems);

        return entries;
    }

    /**
     * Looks in Recents only, not RecentsOnPicker.
     */
    public FavoriteItem getRecent(final Metadata metadata, final ServerInfo serverInfo)
    {
        return findFavorite(metadata, serverInfo, FavoriteItem.Category.Recents);
    }

    /**
     * Runs a full query on every call.
     */
    public boolean isFavorite(final Metadata metadata, final ServerInfo serverInfo) {
        return (getFavorite(metadata, serverInfo) != null);
    }

    public void addFavorite(final Metadata metadata, final ServerInfo serverInfo) {
        insertEntry(metadata, serverInfo, FavoriteItem.Category.Favorites);
    }

    /**
     * Always inserts a new row stamped with the current time and never checks for an existing one.
     * Calling it twice for the same path, server and category therefore stores two rows.
     */
    public void insertEntry(final Metadata metadata, final ServerInfo serverInfo, FavoriteItem.Category category)
    {
        final FavoriteItem item = new FavoriteItem();
        item.setMetadata(metadata);

        // For these three protocols, a non-null download URL is stored as the SharedDriveID prop,
        // which listFavorites copies back into the metadata.
        if (metadata.getProtocolType().equals(StorageProtocol.ProtocolTypeGoogleDrive) || 
                metadata.getProtocolType().equals(StorageProtocol.ProtocolTypeOneDrive) || 
                metadata.getProtocolType().equals(StorageProtocol.ProtocolTypeAliyun)) 
        {
            if (metadata.getDownloadUrl() != null) {
                item.getProps().put("SharedDriveID", metadata.getDownloadUrl());
            }
        }

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put("path", metadata.getPath());
            values.put("timestamp", metadata.getModifiedTime());
            values.put("name", metadata.getName());
            values.put("is_dir", metadata.isFolder() ? 1 : 0);
            values.put("size", metadata.getFileSize());
            values.put("server_uuid", serverInfo.getId());
            values.put("protocol_type", metadata.getProtocolType().toString());

            // Only the parent's path is stored; readers rebuild a minimal folder parent from it.
            if (metadata.getParent() != null)
                values.put("parent_path", metadata.getParent().getPath());

            values.put("type", category.toString());
          
            // Set last opened time
            Date openedTime = new Date();
            values.put("file_opened_time", openedTime.getTime());

            // Insert to favorites table
            long rowId = db.insert("favorites_3", null, values);

            // insert returns -1 on failure, so props are written only when the main row exists,
            // each pointing at the new row id.
            if (rowId > -1) {
                // Insert props
                final Map<String, String> props = item.getProps();
                Set<String> propKeys = props.keySet();
                for (String key : propKeys) {
                    values = new ContentValues();
                    values.put("favorite_id", rowId);
                    String propValue = props.get(key);
                    values.put("prop_key", key);
                    values.put("prop_value", propValue);
                    db.insert("favorites_props", null, values);
                }
            }
        }
        catch (Exception ex) {
            Utils.logThrowable(ex);
        }
        finally {
            try {
                db.close();
            }
            catch (Exception ex) {
                Utils.logThrowable(ex);
            }
        }
    }

    public void addRecent(final Metadata metadata, final ServerInfo serverInfo) {
        insertEntry(metadata, serverInfo, FavoriteItem.Category.Recents);
    }

    /**
     * Sets the row's opened time to now. This moves the entry to the top of a recents list and
     * restarts its two-week window.
     */
    public void updateOpenedTime(final FavoriteItem item) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        try {
            // Update file opened time
            Date openedTime = new Date();
            ContentValues values = new ContentValues();
            values.put("file_opened_time", openedTime.getTime());

            db.update("favorites_3", values, "id=?", new String[] { String.valueOf(item.getRowId()) });
        }
        catch (Exception ex) {
            Utils.logThrowable(ex);
        }
        finally {
            try {
                db.close();
            }
            catch (Exception ex) {
                Utils.logThrowable(ex);
            }
        }
    }

    /**
     * Writes the item's current sortOrder to its row, so the value must be set on the item before
     * calling this. Favorites are listed in ascending order of this value.
     */
    public void updateSortOrder(final FavoriteItem item) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put("sort", item.getSortOrder());
            db.update("favorites_3", values, "id=?", new String[] { String.valueOf(item.getRowId()) });
        }
        catch (Exception ex) {
            Utils.logThrowable(ex);
        }
        finally {
            try {
                db.close();
            }
            catch (Exception ex) {
                Utils.logThrowable(ex);
            }
        }
    }
}
