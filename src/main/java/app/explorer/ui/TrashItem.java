/*
 * Holds one trash table row as TrashDatabase uses it: loadAll fills every field, insert reads both
 * paths and deleteById reads the id.
 */
package app.explorer.ui;

import java.util.Date;

public class TrashItem {
    private String originalPath;
    private String path;
    private long id;
    private Date trashTime;

    public String getOriginalPath() {
        return originalPath;
    }

    public String getPath() {
        return path;
    }

    public long getId() {
        return id;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTrashTime(Date date) {
        trashTime = date;
    }
}
