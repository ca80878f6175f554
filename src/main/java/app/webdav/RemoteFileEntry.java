package app.webdav;

import java.util.Date;

/**
 * One resource of a WebDAV listing. The path is the decoded path on the server, e.g. "/dav/a b/".
 */
public class RemoteFileEntry {
    private final String path;
    private final boolean folder;
    private final long size;
    private final Date lastModified;

    public RemoteFileEntry(String path, boolean folder, long size, Date lastModified) {
        this.path = path;
        this.folder = folder;
        this.size = size;
        this.lastModified = lastModified;
    }

    public String getPath() {
        return path;
    }

    /** The last path segment, "b" for "/a/b/". */
    public String getName() {
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    public boolean isFolder() {
        return folder;
    }

    public long getSize() {
        return size;
    }

    public Date getLastModified() {
        return lastModified;
    }
}
