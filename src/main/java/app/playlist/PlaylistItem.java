/*
 * Holds one playlist entry: its stored item id, its metadata, and its server. It has plain getters
 * and setters with no checks, so fields stay null or zero until set.
 */
package app.playlist;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

public class PlaylistItem {

    private long itemId;
    private Metadata metadata;
    private ServerInfo server;

    public long getItemId() {
        return itemId;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public ServerInfo getServer() {
        return server;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public void setServer(ServerInfo server) {
        this.server = server;
    }
}
