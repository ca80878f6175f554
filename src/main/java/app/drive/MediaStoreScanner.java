/*
 * Adds a local file to the MediaStore index so it shows up in media queries, choosing the image,
 * video, audio or generic files collection by file name. scanMediaFile is the only entry point: it
 * filters out non-local items, items whose server id starts with the external-storage prefix,
 * empty paths and files under the external cache, then dispatches to one insert method. The image,
 * video and audio inserts share buildMediaValues, while the generic insert builds the same fields
 * with the Files column names. All failures are logged and swallowed.
 */
package app.drive;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;

import app.common.StorageProtocol;

public class MediaStoreScanner {
    private final Context context;

    public MediaStoreScanner(Context context) {
        this.context = context;
    }

    private void addAudioToMediaStore(final Metadata metadata) {
        // Switches to the application context so the resolver call does not depend on an
        // activity's lifetime.
        Context context = this.context.getApplicationContext();

        ContentResolver contentResolver = context.getContentResolver();
        Uri collection;
        // On API 29 and later the collection is the primary external volume; earlier releases use
        // the legacy external content URI.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        ContentValues values = buildMediaValues(metadata);

        contentResolver.insert(collection, values);
    }

    private void addFileToMediaStore(final Metadata metadata) {
        Context context = this.context.getApplicationContext();

        ContentResolver contentResolver = context.getContentResolver();
        Uri collection;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            // Generic files go to the Files collection, which accepts any MIME type.
            collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            collection = MediaStore.Files.getContentUri("external");
        }
        // Builds the same four fields as buildMediaValues but with the Files column names.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, metadata.getName());
        values.put(MediaStore.Files.FileColumns.TITLE, metadata.getName());

        String mimeType = Utils.getMimeType(metadata.getName());
        if (Utils.isNotEmpty(mimeType)) {
            values.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType);
        }

        values.put(MediaStore.Files.FileColumns.DATA, metadata.getPath());

        contentResolver.insert(collection, values);
    }

    private void addImageToMediaStore(final Metadata metadata) {
        Context context = this.context.getApplicationContext();

        ContentResolver contentResolver = context.getContentResolver();
        Uri collection;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        ContentValues values = buildMediaValues(metadata);

        contentResolver.insert(collection, values);
    }

    private void addVideoToMediaStore(final Metadata metadata) {
        Context context = this.context.getApplicationContext();

        ContentResolver contentResolver = context.getContentResolver();
        Uri collection;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        ContentValues values = buildMediaValues(metadata);

        contentResolver.insert(collection, values);
    }

    /**
     * Uses the file name as both display name and title, adds a MIME type only when one is found
     * for the extension, and records the absolute path in DATA.
     */
    private ContentValues buildMediaValues(final Metadata metadata) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, metadata.getName());
        values.put(MediaStore.MediaColumns.TITLE, metadata.getName());

        String mimeType = Utils.getMimeType(metadata.getName());
        if (Utils.isNotEmpty(mimeType)) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }

        values.put(MediaStore.MediaColumns.DATA, metadata.getPath());

        return values;
    }

    /**
     * The order of checks decides the target collection: image is tested before video and audio,
     * and anything unmatched goes to the generic files collection. A single insert is made per
     * call.
     */
    public void scanMediaFile(final Metadata metadata) {
        try {
            if (!StorageProtocol.ProtocolTypeLocal.equals(metadata.getProtocolType())) {
                return;
            }
            if (Utils.isNotEmpty(metadata.getServerId())
                    && metadata.getServerId().startsWith("Local~ExternalStorage~")) {
                return;
            }
            final String path = metadata.getPath();
            if (Utils.isNullOrEmpty(path)) {
                return;
            }
            // Files in the app's external cache are never indexed, so temporary copies stay out of
            // media queries.
            if (path.startsWith(this.context.getExternalCacheDir().getPath())) {
                // Do not insert items in cache folder
                return;
            }

            if (Utils.isImage(metadata.getName())) {
                addImageToMediaStore(metadata);
            } else if (Utils.isVideo(metadata.getName())) {
                addVideoToMediaStore(metadata);
            } else if (Utils.isAudio(metadata.getName())) {
                addAudioToMediaStore(metadata);
            } else {
                addFileToMediaStore(metadata);
            }
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }
    }
}
