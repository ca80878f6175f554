package app.drive;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.client.FileClient;
import app.client.Result2;
import app.common.StorageProtocol;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The Images, Videos, Music and Documents tiles: the server id (MEDIA_STORE_IMAGES, _VIDEOS,
 * _AUDIOS, _DOCUMENTS) picks the MediaStore collection that is listed. Its items are the local
 * files the rows point at, so opening, deleting and copying them is LocalFileProvider's work.
 */
public class MediaStoreFileProvider extends LocalFileProvider {
    /** Documents are the text types and these, as Android's media index counts them. */
    private static final String[] DOCUMENT_TYPES = {"application/pdf", "application/rtf", "application/epub+zip",
            "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.oasis.opendocument.text", "application/vnd.oasis.opendocument.spreadsheet",
            "application/vnd.oasis.opendocument.presentation"};

    public MediaStoreFileProvider(Context context, ServerInfo serverInfo) {
        super(context, serverInfo);
    }

    @Override
    public Result2<Metadata> getRoot() {
        Metadata info = new Metadata();
        info.setName(serverInfo.getName());
        info.setRawPath("/all_media_store_items/");
        info.setFolder(true);
        info.setProtocolType(StorageProtocol.ProtocolTypeMediaStore);
        info.setServerId(serverInfo.getId());
        return new Result2<>(info);
    }

    /** The tile's items; the folder of an item (its parent) lists as a local folder. */
    @Override
    public Result2<List<Metadata>> listFiles(Metadata folder) {
        return folder.getProtocolType() == StorageProtocol.ProtocolTypeMediaStore ? query(null) : super.listFiles(folder);
    }

    /** Sub-folder search: the tile's items whose names contain the query. */
    @Override
    public Result2<Void> search2(Metadata folder, String query, Set<String> visitedPaths, FileClient.ListCallback callback) {
        Result2<List<Metadata>> result = query(query);
        if (result.success) {
            callback.onResult(result.data);
        }
        return new Result2<Void>(result.success, null, result.error);
    }

    /**
     * The rows of the tile's collection (with a name containing nameQuery unless it is null) whose
     * files exist, since rows can outlive their files. Each item's parent is its file's folder.
     */
    private Result2<List<Metadata>> query(String nameQuery) {
        Uri collection;
        String selection = null;
        List<String> args = new ArrayList<>();
        if ("MEDIA_STORE_IMAGES".equals(serverInfo.getId())) {
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if ("MEDIA_STORE_VIDEOS".equals(serverInfo.getId())) {
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if ("MEDIA_STORE_AUDIOS".equals(serverInfo.getId())) {
            collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            collection = MediaStore.Files.getContentUri("external");
            StringBuilder in = new StringBuilder();
            for (String type : DOCUMENT_TYPES) {
                in.append(in.length() == 0 ? "?" : ",?");
                args.add(type);
            }
            selection = "(" + MediaStore.MediaColumns.MIME_TYPE + " LIKE 'text/%' OR "
                    + MediaStore.MediaColumns.MIME_TYPE + " IN (" + in + "))";
        }
        if (nameQuery != null) {
            selection = (selection == null ? "" : selection + " AND ") + MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?";
            args.add("%" + nameQuery + "%");
        }
        String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DATA};

        List<Metadata> items = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(collection, projection, selection,
                args.toArray(new String[0]), null)) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String path = cursor.getString(3);
                if (name == null || path == null || !new File(path).exists()) {
                    continue;
                }
                Metadata info = new Metadata();
                info.setName(name);
                info.setRawPath(path);
                info.setProtocolType(StorageProtocol.ProtocolTypeMediaStore);
                info.setServerId(serverInfo.getId());
                info.setFileSize(cursor.getLong(1));
                // DATE_MODIFIED is in seconds, Metadata in milliseconds.
                info.setModifiedTime(cursor.getLong(2) * 1000);
                info.setFolder(false);
                info.setParent(Metadata.createLocal(new File(path).getParent(), true));
                items.add(info);
            }
        } catch (Exception e) {
            return new Result2<>(false, e);
        }
        return new Result2<>(items);
    }
}
