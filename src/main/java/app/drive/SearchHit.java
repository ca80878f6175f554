/*
 * A serializable carrier attached to local search results, holding the MediaStore row id and
 * display name of the match.
 */
package app.drive;

import java.io.Serializable;

public class SearchHit implements Serializable {
    private long mediaId;
    private String name;

    public long getMediaId() {
        return mediaId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

}
