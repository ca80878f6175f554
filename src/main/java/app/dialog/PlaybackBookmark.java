/*
 * Keeps a saved playback position for one remote item in a small JSON file beside the item's local
 * metadata path. The constructor loads the position at once, callers read or change it with
 * getPosition and setPosition, and saveBookmark writes it back to the same path.
 */
package app.dialog;

import android.content.Context;

import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import app.client.MetadataHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackBookmark {
    private final Context context;
    private long position;
    private final ServerInfo serverInfo;
    private final Metadata metadata;

    public PlaybackBookmark(Context context, ServerInfo serverInfo, Metadata metadata) {
        this.context = context;
        this.serverInfo = serverInfo;
        this.metadata = metadata;
        loadBookmark();
    }

    /**
     * Appends .bookmark to the local metadata path that MetadataHelper gives for this item and
     * server, so each item gets its own bookmark file.
     */
    private String getBookmarkPath() {
        File file = new File(MetadataHelper.getLocalMetadata(context, metadata, serverInfo, false).getPath());
        String path = file.getPath();
        return path + ".bookmark";
    }

    /**
     * Leaves position at 0 when the file is missing or empty or lacks CurrentPosition. Parse and
     * read errors are logged, and the stream is closed in every case.
     */
    private void loadBookmark() {
        String path = getBookmarkPath();
        File file = new File(path);
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(path);
                List<String> lines = IOUtils.readLines(fis, StandardCharsets.UTF_8);
                StringBuilder sb = new StringBuilder();
                for (String line : lines) {
                    // Lines are rejoined with \n, rebuilding the whole JSON text before parsing.
                    sb.append(line).append(IOUtils.LINE_SEPARATOR_UNIX);
                }
                String jsonText = sb.toString();
                if (Utils.isNotEmpty(jsonText)) {
                    JSONObject savedJSON = new JSONObject(jsonText);
                    long pos = savedJSON.getLong("CurrentPosition");
                    setPosition(pos);
                }
            } catch (Exception ex) {
                Utils.logThrowable(ex);
            } finally {
                IOUtils.closeQuietly(fis);
            }
        }
    }

    public long getPosition() {
        return position;
    }

    public void saveBookmark() {
        JSONObject jsonBookmark = new JSONObject();
        try {
            // A position of 0 or less writes an empty object {}, which a later load treats as no
            // bookmark, leaving the position at 0.
            if (getPosition() > 0) {
                jsonBookmark.put("CurrentPosition", getPosition());
            }
        } catch (JSONException jsone) {
            Utils.logThrowable(jsone);
        }
        String path = getBookmarkPath();
        File file = new File(path);
        FileOutputStream fos = null;
        try {
            String text = jsonBookmark.toString();
            // FileOutputStream replaces any existing bookmark content, and write failures are only
            // logged.
            fos = new FileOutputStream(file);
            IOUtils.write(text, fos, StandardCharsets.UTF_8);
        } catch (IOException ioe) {
            Utils.logThrowable(ioe);
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

    public void setPosition(long position) {
        this.position = position;
    }
}
