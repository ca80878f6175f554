package app.client;

import android.content.Context;

import app.drive.BoxStorageProvider;
import app.drive.DocumentStorageProvider;
import app.drive.DropboxProvider;
import app.drive.GoogleDriveProvider;
import app.drive.LocalFileProvider;
import app.drive.LocalFileSystem;
import app.drive.MediaStoreFileProvider;
import app.drive.NfsFileProvider;
import app.drive.OneDriveProvider;
import app.drive.RemoteFileProvider;
import app.drive.RemoteFileProvider2;
import app.drive.S3FileSystem;
import app.drive.SmbFileProvider;
import app.drive.WebDavProvider2;
import app.prefs.StoragePaths;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;

/**
 * The file client of a server, and where a remote item's local copy and thumbnail are cached.
 */
public class MetadataHelper {

    public static FileClient getFileClient(Context context, ServerInfo server) {
        return getFileClient(context, server, null);
    }

    /** The client for the server's protocol, reporting background operations to handler. */
    public static FileClient getFileClient(Context context, ServerInfo server, Handler2 handler) {
        FileClient client;
        switch (server.getProtocol()) {
            case ProtocolTypeLocal:
                client = "Local~Root".equals(server.getId()) ? new LocalFileSystem(context, server)
                        : new LocalFileProvider(context, server);
                break;
            case ProtocolTypeMediaStore: client = new MediaStoreFileProvider(context, server); break;
            case ProtocolTypeExternalStorage: client = new DocumentStorageProvider(context, server); break;
            case ProtocolTypeSamba: client = new SmbFileProvider(context, server); break;
            case ProtocolTypeFTP: client = new RemoteFileProvider2(context, server); break;
            case ProtocolTypeSFTP: client = new RemoteFileProvider(context, server); break;
            case ProtocolTypeNfs: client = new NfsFileProvider(context, server); break;
            case ProtocolTypeWebdav:
            case ProtocolTypeOwnCloud: client = new WebDavProvider2(context, server); break;
            case ProtocolTypeS3: client = new S3FileSystem(context, server); break;
            case ProtocolTypeGoogleDrive: client = new GoogleDriveProvider(context, server); break;
            case ProtocolTypeDropbox: client = new DropboxProvider(context, server); break;
            case ProtocolTypeOneDrive: client = new OneDriveProvider(context, server); break;
            case ProtocolTypeBox: client = new BoxStorageProvider(context, server); break;
            default: throw new IllegalArgumentException("No file client for " + server.getProtocol());
        }
        client.setHandler(handler);
        return client;
    }

    /**
     * The local copy of a remote item: the cache folder, the server id, a folder per remote path
     * and the item's name. The parent folders are made for every caller, whatever createDirs says,
     * since callers download into the copy.
     */
    public static Metadata getLocalMetadata(Context context, Metadata item, ServerInfo server, boolean createDirs) {
        File file = new File(StoragePaths.getCachePath(context, false) + File.separator + server.getId()
                + File.separator + Integer.toHexString(item.getPath().hashCode()), item.getName());
        file.getParentFile().mkdirs();
        return Metadata.createLocal(file.getPath(), item.isFolder());
    }

    /** The thumbnail file of an item, renewed when the item's size or time changes. */
    public static Metadata getThumbnailMetadata(Context context, Metadata item, ServerInfo server) {
        String key = item.getPath() + "|" + item.getFileSize() + "|" + item.getModifiedTime();
        File file = new File(StoragePaths.getCachePath(context, true) + File.separator + server.getId(),
                Integer.toHexString(key.hashCode()) + ".thumb");
        file.getParentFile().mkdirs();
        return Metadata.createLocal(file.getPath(), false);
    }
}
