/*
 * Value holder for one stored entry: its file metadata, server, row id, sort position, last opened
 * time and string properties. FavoritesDatabase fills it from a table row and uses the row id to
 * update or delete that row.
 */
package app.browse;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A single favorites entry.
 *
 */
public class FavoriteItem {

    /**
     * Each constant's name is written to and matched against the type column through toString, so
     * renaming a constant changes which rows are found.
     */
    public enum Category {
        Favorites, Recents, RecentsOnPicker
    }

    /**
     * Mirrors the id column, which every update and delete keys on.
     */
    private long rowId;
    private Metadata metadata;
    private ServerInfo serverInfo;
    private long sortOrder;
    private Date openedTime;
    /**
     * Final with no setter and returned live by getProps, so callers fill it in place, as
     * insertEntry and listFavorites do.
     */
    private final Map<String, String> props = new HashMap<String, String>();

    public long getRowId() {
        return this.rowId;
    }

    public Date getOpenedTime() {
        return this.openedTime;
    }

    public Metadata getMetadata() {
        return this.metadata;
    }

    public Map<String, String> getProps() {
        return props;
    }
    
    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }
    
    public void setOpenedTime(final Date openedTime) {
        this.openedTime = openedTime; 
    }
    
    public void setMetadata(final Metadata metadata) {
        this.metadata = metadata;
    }
    
    public void setServerInfo(final ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public void setSortOrder(final long sortOrder) {
        this.sortOrder = sortOrder;
    }
}
