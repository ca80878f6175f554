/*
 * Turns an incoming share or view intent into a file transfer. handleIntent collects URIs from
 * SEND, SEND_MULTIPLE or VIEW intents. resolvePath turns each URI into a local path, either one
 * looked up through the document provider or MediaStore, or a copy written to the app's temp
 * folder. Each readable regular file is added to pending as local Metadata. A location picker then
 * opens, and the chosen destination starts a TransferTask that sends pending from the local server
 * entry.
 */
package app.explorer.ui;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import app.about.MainActivity;
import app.common.StorageProtocol;
import app.dialogs.FileListDialog;
import app.dialogs.SourcePickerFragment;
import app.prefs.StoragePaths;
import app.storage.ServerRepository;
import app.transfer.TransferManager;
import app.transfer.TransferProgressDialog;
import app.transfer.TransferTask;
import app.util.Utils;

import org.apache.commons.io.FilenameUtils;

public class ShareIntentHandler {

    private final MainActivity activity;
    private final Context context;

    public ShareIntentHandler(MainActivity activity) {
        this.activity = activity;
        this.context = activity.getBaseContext();
    }

    /**
     * Filled by handleIntent and passed to the TransferTask when a destination is picked.
     */
    private final ArrayList<Metadata> pending = new ArrayList<>();

    private void startTransfer(ServerInfo dstServerInfo, Metadata dstMetadata) {

        // The source is the server entry stored under this fixed name, because every pending item
        // is a local file.
        String localName = "Local~InternalStorage";
        ServerRepository serverRepository = new ServerRepository(context);
        ServerInfo serverInfo = serverRepository.getServerInfo(localName);

        TransferProgressDialog progressDialog = new TransferProgressDialog(activity);

        TransferTask task = new TransferTask(activity, serverInfo, pending, dstServerInfo, dstMetadata);
        TransferManager transferManager = TransferManager.getInstance();

        // The progress dialog is registered on the shared TransferManager before the task is
        // queued, and shown afterwards.
        transferManager.setProgressDialog(progressDialog);
        transferManager.enqueue(task);

        progressDialog.show();
    }

    /**
     * Returns the DATA column, which holds a file path, from the first matching row. Returns null
     * when no row matches or the query throws. The cursor is closed in every case.
     */
    private String queryDataColumn(Context context, Uri subUri, String selection, String[] selectionArgs) {

        Cursor cursor = null;
        String column = MediaStore.Files.FileColumns.DATA;
        String[] projection = {column};

        try {
            cursor = context.getContentResolver().query(subUri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } catch (Exception ignore) {
            // ignore error
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    private String resolvePath(Uri uri) {

        if (DocumentsContract.isDocumentUri(context, uri)) {

            String docId = DocumentsContract.getDocumentId(uri);

            // Document ids take the form type:rest, and an id without a colon yields null.
            // "primary:Download/a.txt" gives type "primary" and the relative path
            // "Download/a.txt".
            String[] parts = docId.split(":");
            if (parts.length < 2) {
                return null;
            }

            String type = parts[0];
            if (isExternalStorageDocument(uri)) {
                // external storage
                if ("primary".equalsIgnoreCase(type)) {
                    // Only the primary volume is mapped, onto the external storage directory;
                    // other volumes fall through to the final null. A path inside the app's data
                    // directory is rejected.
                    String path = Environment.getExternalStorageDirectory() + "/" + parts[1];
                    return isInAppDataDir(path) ? null : path;
                }

            } else if (isDownloadsDocument(uri)) {
                // downloads
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android Q, the id is looked up by _id in the MediaStore Downloads
                    // collection. On older versions, the part after the colon is used as the path
                    // itself.
                    Uri subUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    String sel = "_id=?";
                    String[] selArgs = new String[]{parts[1]};
                    return queryDataColumn(context, subUri, sel, selArgs);
                } else {
                    return isInAppDataDir(parts[1]) ? null : parts[1];
                }

            } else if (isMediaDocument(uri)) {
                // media
                Uri subUri = null;
                // The type selects the image, video or audio collection, and the id part is
                // matched against _id.
                if ("image".equals(type)) {
                    subUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    subUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    subUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                String sel = "_id=?";
                String[] selArgs = new String[]{parts[1]};
                return queryDataColumn(context, subUri, sel, selArgs);
            }

        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Any other content URI is copied to the temp folder, and the path of the copy is
            // returned.
            return copyContentToCache(context, uri);

        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            String path = uri.getPath();
            if (path == null || isInAppDataDir(path)) {
                return null;
            }
            return path;
        }

        return null;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. Appending
     * the separator keeps a sibling such as "/x/app2" from counting as inside "/x/app". If a
     * canonical path cannot be computed, the path counts as inside and is rejected.
     */
    private boolean isInAppDataDir(String path) {
        try {
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            String canonical = new File(path).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException ex) {
            return true;
        }
    }

    private boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    private String copyContentToCache(Context context, Uri uri) {

        ContentResolver contentResolver = context.getContentResolver();
        String filePath = null;

        FileOutputStream fos = null;
        InputStream input = null;
        try {
            // The name comes from the URI's last path segment. Without an extension, one is taken
            // from the reported MIME type, so "IMG_1" with "image/jpeg" becomes "IMG_1.jpg".
            String name = FilenameUtils.getName(uri.getLastPathSegment());
            String ext = FilenameUtils.getExtension(name);

            if (Utils.isNullOrEmpty(ext)) {
                String mimeType = contentResolver.getType(uri);
                if (!Utils.isNullOrEmpty(mimeType)) {
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String ext2 = mime.getExtensionFromMimeType(mimeType);
                    if (!Utils.isNullOrEmpty(ext2)) {
                        name = name + "." + ext2;
                    }
                }
            }

            input = contentResolver.openInputStream(uri);
            if (input != null) {

                // copy the uri to a temp file
                // get a temp filename

                // A name already taken goes to a folder of its own, so the file keeps its name.
                String tempDir = StoragePaths.getTempPath(context) + "/";
                filePath = tempDir + name;
                // If "a.jpg" and "share-1/a.jpg" both exist, the copy goes to "share-2/a.jpg";
                // mkdirs creates that subfolder.
                for (int n = 1; new File(filePath).exists(); n++) {
                    filePath = tempDir + "share-" + n + "/" + name;
                }
                new File(filePath).getParentFile().mkdirs();
                fos = new FileOutputStream(filePath);
                // Copies in 128 KiB chunks until read returns -1, then flushes before the streams
                // close.
                byte[] buffer = new byte[128 * 1024];
                int numRead;

                while (true) {
                    numRead = input.read(buffer);
                    if (numRead == -1) {
                        break;
                    }
                    fos.write(buffer, 0, numRead);
                }
                fos.flush();
            }
        } catch (Exception ex) {
            Utils.logThrowable(ex);
            // Any failure while copying or closing returns null, so a partly written copy is never
            // reported as a path.
            filePath = null;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                Utils.logThrowable(ex);
                filePath = null;
            }
        }

        // null when no stream could be opened or an error happened.
        return filePath;
    }

    public void handleIntent(Intent intent) {

        String action = intent.getAction();
        String type = intent.getType();

        ArrayList<Uri> imageUris = new ArrayList<>();

        // Each accepted action needs a MIME type; without one, nothing is collected. For SEND,
        // EXTRA_STREAM is read first, and the first ClipData item is the fallback. An error while
        // reading the clip is ignored.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri == null && intent.getClipData() != null) {
                try {
                    ClipData cd = intent.getClipData();
                    ClipData.Item item = cd.getItemAt(0);
                    if (item != null) {
                        uri = item.getUri();
                    }
                } catch (Exception ignore) { }
            }
            if (uri != null) {
                imageUris.add(uri);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) {
                imageUris.addAll(streams);
            }
        } else if (Intent.ACTION_VIEW.equals(action) && type != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                imageUris.add(uri);
            }
        }

        // Only paths that lead to an existing, readable, non-directory file become pending
        // entries. The Metadata takes its name, size and modified time from that file.
        for (int i = 0; i < imageUris.size(); i++) {

            Uri uri = imageUris.get(i);
            String filePath = resolvePath(uri);
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists() && !file.isDirectory() && file.canRead()) {
                    Metadata asset = new Metadata();
                    asset.setName(file.getName());
                    asset.setRawPath(filePath);
                    asset.setProtocolType(StorageProtocol.ProtocolTypeLocal);
                    asset.setFolder(false);
                    asset.setModifiedTime(file.lastModified());
                    asset.setFileSize(file.length());
                    pending.add(asset);
                }
            }
        }

        // The picker opens when any URI was collected, even if none resolved to a file. Picking a
        // destination transfers everything in pending.
        if (imageUris.size() > 0) {
            SourcePickerFragment pickerFragment = new SourcePickerFragment();
            pickerFragment.setListener(new FileListDialog.PickListener() {

                @Override
                public void onFilePicked(ServerInfo serverInfo, Metadata metadata) {
                    startTransfer(serverInfo, metadata);
                }

            });

            pickerFragment.show(activity.getSupportFragmentManager(), "LocationPickerFragment");
        }
    }
}
