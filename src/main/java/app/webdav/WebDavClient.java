package app.webdav;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.RequestBody;

/**
 * The WebDAV operations the provider uses. Every argument is a full, percent-encoded URL; folder
 * URLs end in "/".
 */
public interface WebDavClient {
    /** PROPFIND with depth 1: the folder itself and its direct children. */
    List<RemoteFileEntry> list(String url) throws IOException;

    /** The caller closes the returned stream. */
    InputStream get(String url) throws IOException;

    void put(String url, byte[] data) throws IOException;

    void upload(String url, RequestBody body) throws IOException;

    void delete(String url) throws IOException;

    void move(String sourceUrl, String destinationUrl) throws IOException;

    void createDirectory(String url) throws IOException;
}
