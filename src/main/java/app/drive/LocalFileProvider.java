/*
 * Serves local device storage as a file provider: it lists folders, renames, moves, deletes and
 * creates entries, copies files in and out, searches the MediaStore index and builds thumbnails.
 * listFiles is the hub. A path starting with the trash marker goes to listStorageRoots, which
 * calls back into listFiles for each trash folder; Android/data and Android/obb on API 33 and
 * later go to a launcher-app listing; any other path is read from disk and sync-job folders are
 * tagged. getThumbnail2 picks an image, audio or video loader by file name, and each loader writes
 * its output to the thumbnail path from MetadataHelper. upload and loadAudioArtwork poll the
 * inherited cancelled flag, and upload clears it when it stops on cancellation or a write error.
 */
package app.drive;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import app.util.FileHelper;
import app.util.ThumbnailLoader;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.ndklibs.TagLib;
import com.alrinex.ndklibs.TagObject;
import com.alrinex.ndklibs.ThumbnailGenerator;

import app.prefs.AppHelper;
import app.prefs.StorageVolumes;
import app.prefs.StoragePaths;

import app.common.ResourceIdsPrimary;
import app.common.StorageProtocol;

import app.sync.SyncDao;
import app.sync.SyncJob;
import app.sync.SyncPaths;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.ProgressListener2;
import app.client.Result2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class LocalFileProvider extends StorageProvider {
    /**
     * Stores the storage entry and context in fields inherited from StorageProvider; getRoot and
     * search2 read serverInfo, and most file operations read context.
     */
    public LocalFileProvider(Context context, ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
        this.context = context;
    }

    /**
     * Builds one pseudo-folder per activity that matches MAIN plus LAUNCHER, so a package with two
     * launcher activities appears twice. Each path is the parent path plus the package name, with
     * a separator added only when the parent lacks a trailing slash: "/x/Android/data/" gives
     * "/x/Android/data/pkg", and "/x/Android/data" gives "/x/Android/data/pkg".
     */
    private Result2<List<Metadata>> listLauncherApps(Metadata metadata) {
        List<Metadata> items = new ArrayList<>();
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolved = pm.queryIntentActivities(mainIntent, 0);
        for (ResolveInfo resolveInfo : resolved) {
            final String pkgName = resolveInfo.activityInfo.packageName;
            final String rawPath;
            if (metadata.getPath().endsWith("/")) {
                rawPath = metadata.getPath() + pkgName;
            } else {
                rawPath = metadata.getPath() + File.separator + pkgName;
            }
            String displayName = resolveInfo.loadLabel(pm).toString();
            // A blank label falls back to the package name, so no entry is shown without a name.
            if (Utils.isNullOrEmpty(displayName)) {
                displayName = pkgName;
            }
            Metadata info = new Metadata();
            info.setName(displayName);
            info.setRawPath(rawPath);
            info.setFolder(true);
            info.setProtocolType(StorageProtocol.ProtocolTypeLocal);
            info.setParent(metadata);

            items.add(info);
        }

        return new Result2<>(items);
    }

    /**
     * Decodes the image scaled to the configured thumbnail size with no rotation, then saves the
     * bitmap to the cached thumbnail path. Any exception, including a failed save, is logged and
     * reported as failure.
     */
    private Result2<Bitmap> loadImageThumbnail(Metadata metadata) {
        try {
            Metadata thumb = MetadataHelper.getThumbnailMetadata(getContext(), metadata, this.serverInfo);

            int thumbnailSize = AppHelper.getThumbnailSize();
            ThumbnailLoader loader = new ThumbnailLoader(metadata.getPath(), thumbnailSize, thumbnailSize, 0);
            Bitmap bitmap = loader.decode();
            if (bitmap != null) {
                ThumbnailLoader.saveBitmap(bitmap, thumb.getPath());
            }
            boolean success = bitmap != null;
            return new Result2<>(success, bitmap);
        } catch (Exception ex) {
            Utils.logThrowable(ex);
            return new Result2<>(false);
        }
    }

    private Result2<Bitmap> loadVideoThumbnail(Metadata metadata) {
        try {
            Metadata thumb = MetadataHelper.getThumbnailMetadata(getContext(), metadata, this.serverInfo);
            // The thumbnail directory may not exist yet, and the native generator writes straight
            // to thumb's path.
            FileHelper.createParentDirs(thumb.getPath());

            // The generator writes a frame to the thumbnail path and returns the rotation. That
            // frame is then decoded again at thumbnail size with the rotation and saved over the
            // same file.
            int rotation = ThumbnailGenerator.generate(metadata.getPath(), thumb.getPath());
            if (new File(thumb.getPath()).exists()) {
                Bitmap bitmap = null;
                try {
                    int thumbnailSize = AppHelper.getThumbnailSize();
                    ThumbnailLoader loader = new ThumbnailLoader(thumb.getPath(), thumbnailSize, thumbnailSize, rotation);
                    bitmap = loader.decode();
                    if (bitmap != null) {
                        ThumbnailLoader.saveBitmap(bitmap, thumb.getPath());
                    }
                } catch (OutOfMemoryError ignore) {}
                boolean success = bitmap != null;
                return new Result2<>(success, bitmap);
            }
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }

        return new Result2<>(false);
    }

    /**
     * Reads at most the first 300 KB and parses the tags from that prefix. data is set only when
     * the threshold is reached, so a file shorter than 300 KB, a read error or a cancellation
     * leaves data null, and the method returns null, which getThumbnail2 turns into a failure.
     */
    private Result2<Bitmap> loadAudioArtwork(Metadata metadata) {
        Metadata thumb = MetadataHelper.getThumbnailMetadata(getContext(), metadata, this.serverInfo);

        // Reads in 100 KB chunks, so a large file usually reaches the 300 KB threshold on the
        // third read: 100, 200, then 300 KB.
        byte[] buffer = new byte[100 * 1024];
        FileInputStream fis = null;
        ByteArrayOutputStream baos = null;
        byte[] data = null;
        try {
            fis = new FileInputStream(new File(metadata.getPath()));
            baos = new ByteArrayOutputStream();
            int bytesRead;
            long totalBytes = 0;
            while((-1 != (bytesRead = fis.read(buffer)))) {
                baos.write(buffer, 0, bytesRead);
                totalBytes += bytesRead;
                // Stop once 300 KB have been read and parse the tags from that
                if (totalBytes >= 300*1024) {
                    data = baos.toByteArray();
                    break;
                }
                if (this.cancelled) {
                    break;
                }
            }
        } catch (IOException ex) {
            // do nothing
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException e) {}
        }

        if (data != null) {
            TagLib titleLib = new TagLib();
            TagObject tagObject = titleLib.parseTags(data, metadata.getName());
            if (tagObject.artworkData != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(tagObject.artworkData, 0, tagObject.artworkData.length);
                if (bitmap != null) {
                    try {
                        // The raw embedded artwork bytes are cached, not the decoded bitmap, so
                        // the thumbnail file keeps the original image size.
                        FileUtils.writeByteArrayToFile(new File(thumb.getPath()), tagObject.artworkData);
                    } catch (IOException e) {
                        Utils.logThrowable(e);
                    }
                    return new Result2<>(true, bitmap);
                }
            } else {
                try {
                    // With no artwork, an empty file is left at the thumbnail path before failure
                    // is reported. Artwork that does exist but does not decode falls through to
                    // return null.
                    new File(thumb.getPath()).createNewFile();
                } catch (IOException e) {
                    Utils.logThrowable(e);
                }
                return new Result2<>(false);
            }
        }
        return null;
    }

    /**
     * Skips null entries, empty names, the "." and ".." entries and the per-volume trash folder,
     * so none of them appears in a listing.
     */
    private boolean isSkippableFile(final File file) {
        if (file == null) {
            return true;
        }

        final String fileName = file.getName();
        if (Utils.isNullOrEmpty(fileName)) {
            return true;
        }
        if (fileName.equals(".") || fileName.equals("..") || fileName.equals(".$OwlTrash$")) {
            return true;
        }

        return false;
    }

    /**
     * Merges the contents of every volume's trash folder and the primary trash folder into one
     * flat list. A listing that fails is left out rather than failing the whole result, and the
     * metadata argument is not read.
     */
    public Result2<List<Metadata>> listStorageRoots(Metadata metadata) {
        List<Metadata> items = new ArrayList<>();
        // Add volume trash folders in storage map
        final Map<String, File> storageMap = StorageVolumes.getStorageMap(context);
        for (String storageId : storageMap.keySet()) {
            // Volume trash folders are listed without an existence check; listFiles reports a
            // missing or unreadable one as a failure, which the check below drops.
            String volumeTrash = StoragePaths.getVolumeTrashPath(context, storageId);
            if (volumeTrash != null) {
                Metadata info = Metadata.createLocal(volumeTrash, true);
                Result2<List<Metadata>> res = listFiles(info);
                if (res.success) {
                    items.addAll(res.data);
                }
            }
        }
        // Add primary volume trash directory
        String primaryTrash = StoragePaths.getTrashPath(context);
        File primaryTrashFolder = new File(primaryTrash);
        if (primaryTrashFolder.exists()) {
            Metadata info = Metadata.createLocal(primaryTrash, true);
            Result2<List<Metadata>> res = listFiles(info);
            if (res.success) {
                items.addAll(res.data);
            }
        }
        return new Result2<>(items);
    }

    @Override
    public Result2<Void> rename(Metadata metadata, String newName) {
        try {

            File file = new File(metadata.getPath());
            // The new path is the parent's path joined with newName, so the entry stays in the
            // same folder; renameTo returning false gives a failure with no exception.
            String newPath = FilenameUtils.concat(metadata.getParent().getPath(), newName);
            boolean ok = file.renameTo(new File(newPath));
            if (!ok) {
                return new Result2<Void>(false);
            }
        } catch (Exception e) {
            Log.d("rename", e.toString());
            return new Result2<Void>(false, e);
        }
        return new Result2<Void>(true);
    }

    @Override
    public Result2<Void> move(List<Metadata> items, Metadata targetFolder) {
        try {
            // Items move one by one, and the first exception ends the loop, so items already moved
            // stay in the target.
            for (Metadata item : items) {
                File srcFile = new File(item.getPath());
                // The destination is plain concatenation of the target path and the item name, so
                // the target folder's path needs a trailing separator; a folder destination also
                // gets a trailing slash.
                File desFile = (item.isFolder()) ? new File(targetFolder.getPath() + item.getName() + "/") : new File(targetFolder.getPath() + item.getName());
                if (item.isFolder()) {
                    FileUtils.moveDirectory(srcFile, desFile);
                } else {
                    FileUtils.moveFile(srcFile, desFile);
                }
            }
        } catch (Exception e) {
            Log.d("move", e.toString());
            return new Result2<Void>(false, e);
        }
        return new Result2<Void>(true);
    }

    @Override
    public Result2<Void> search2(Metadata folder, String query, Set<String> fileExtensions, FileClient.ListCallback callback) {
        List<Metadata> items = new ArrayList<>();

        Uri collection;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            collection = MediaStore.Files.getContentUri("external");
        }
        String[] projection = new String[] {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.DATA
        };
        String selection =
                MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ?";
        // Wraps the query in LIKE wildcards, so "cat" matches "concatenate.txt"; a % or _ inside
        // query also acts as a wildcard.
        String pathFilter = "%" + query + "%";
        String[] selectionArgs = new String[]{pathFilter};

        // The root path is needed to decide whether a search is scoped to a subfolder; with no
        // root the search fails before querying.
        Result2<Metadata> rootResult = this.getRoot();
        if (!rootResult.success) {
            return new Result2<Void>(false);
        }
        Metadata rootFolder = rootResult.data;

        try (Cursor cursor = context.getContentResolver()
                .query(
                        collection,
                        projection,
                        selection,
                        selectionArgs,
                        null
                )) {

            // Cache column indices.
            int idColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
            int nameColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
            int sizeColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
            int dateModifiedColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED);
            int dataColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);

            while (cursor.moveToNext()) {
                // Get values of columns for a given file.
                long id = cursor.getLong(idColumn);
                String name = cursor.getString(nameColumn);
                long size = cursor.getLong(sizeColumn);
                // MediaStore stores DATE_MODIFIED in seconds, and Metadata takes milliseconds.
                long dateModified = cursor.getLong(dateModifiedColumn) * 1000;
                String path = cursor.getString(dataColumn);
                if (path == null || name == null) {
                    continue;
                }

                // Create metadata item
                Metadata parentInfo = Metadata.createLocal(FilenameUtils.getPath(path), true);
                parentInfo.setProtocolType(this.serverInfo.getProtocol());

                // Check whether matches the path
                boolean isMatched = true;
                // Searching from the root keeps every hit; otherwise the hit's path must contain
                // the folder path as a substring, so a folder "/a/b" also matches "/a/bc/x".
                if (!folder.getPath().equals(rootFolder.getPath())) {
                    isMatched = path.contains(folder.getPath());
                }
                // The index can list files already deleted from disk, so each remaining hit is
                // checked on the file system.
                if (isMatched && !new File(path).exists()) {
                    isMatched = false;
                }
                if (!isMatched) {
                    continue;
                }

                Metadata info = new Metadata();
                info.setName(name);
                info.setRawPath(path);
                info.setProtocolType(this.serverInfo.getProtocol());
                info.setFileSize(size);
                info.setModifiedTime(dateModified);
                info.setFolder(false);
                info.setParent(parentInfo);

                // The MediaStore row id travels with the result in the account slot, so later code
                // can address the indexed row.
                SearchHit hit = new SearchHit();
                hit.setMediaId(id);
                hit.setName(name);
                info.setAccount(hit);

                items.add(info);
            }
        }

        callback.onResult(items);

        return new Result2<Void>();
    }

    @Override
    public Result2<Void> download(Metadata remoteItem, Metadata localRef, ProgressListener2 listener) {
        try {
            // Only files are copied; a folder yields a plain failure.
            if (!remoteItem.isFolder()) {
                File srcFile = new File(remoteItem.getPath());

                long lastModifiedTime;
                try {
                    lastModifiedTime = srcFile.lastModified();
                } catch (Exception e) {
                    // Falling back to 0 and -1 lets the copy go ahead even when timestamp or size
                    // cannot be read; copyStream receives these values along with the open stream.
                    lastModifiedTime = 0L;
                }

                long size;
                try {
                    size = srcFile.length();
                } catch (Exception e) {
                    size = -1;
                }

                InputStream srcStream = new FileInputStream(srcFile);
                return copyStream(srcStream, size, lastModifiedTime, localRef, listener);
            } else {
                return new Result2<Void>(false);
            }
        } catch (Exception ex) {
            return new Result2<Void>(false, ex);
        }
    }

    @Override
    public Result2<Metadata> getRoot() {
        String rootPath = null;
        // The root is the volume whose id in the storage map equals this provider's server id; an
        // unknown id makes the root unavailable, which also fails search2.
        File rootFile = StorageVolumes.getStorageMap(context).get(serverInfo.getId());
        if (rootFile != null) {
            rootPath = rootFile.getPath();
        }
        if (rootFile == null) {
            Utils.logDebug("[ERROR] ==>>> Cannot open local file root");
            return new Result2<>(false);
        }
        Metadata info = new Metadata();
        info.setName(serverInfo.getName());
        info.setRawPath(rootPath);
        info.setFolder(true);
        info.setProtocolType(StorageProtocol.ProtocolTypeLocal);
        info.setServerId(serverInfo.getId());
        return new Result2<Metadata>(info);
    }

    @Override
    public Result2<List<Metadata>> listFiles(Metadata metadata) {
        // Branch order matters: the trash marker is checked first, then the Android/data and
        // Android/obb suffixes with trailing slash on API 33 and later, and only other paths are
        // read from disk.
        if (metadata.getPath().startsWith("$Owlfiles Trash ID$")) {
            return listStorageRoots(metadata);
        } else if ((metadata.getPath().endsWith("/Android/data/") || metadata.getPath().endsWith("/Android/obb/")) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return listLauncherApps(metadata);
        } else {
            List<Metadata> items = new ArrayList<>();
            try {
                File root = new File(metadata.getPath());
                if (!root.canRead()) {
                    return new Result2<>(false, new ProviderException("Insufficient write permission of SDCard or external storage.", 12001));
                }
                // listFiles returns null when the path is not a readable directory, which is
                // reported as error 20003.
                File[] files = root.listFiles();
                if (files == null) {
                    ProviderException error = new ProviderException(metadata.getPath() + " doesn't exist!", 20003);
                    return new Result2<>(false, error);
                }
                for (File file : files) {
                    if (isSkippableFile(file)) {
                        continue;
                    }

                    Metadata info = new Metadata();
                    // Entries carry the provider's server id when there is one, so operations on
                    // them resolve to the same volume.
                    if (getServerInfo() != null) {
                        info.setServerId(getServerInfo().getId());
                    }
                    info.setProtocolType(StorageProtocol.ProtocolTypeLocal);
                    info.setName(file.getName());
                    info.setRawPath(file.getPath());
                    info.setParent(metadata);

                    // Throws for an entry whose attributes cannot be read; that entry is
                    // skipped.
                    BasicFileAttributes attr;
                    try {
                        attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                    } catch (Exception e) {
                        Utils.logInfo(e.toString());
                        continue;
                    }
                    if (attr.isDirectory()) {
                        info.setFolder(true);
                    } else {
                        info.setFolder(false);
                        info.setFileSize(attr.size());
                    }
                    info.setModifiedTime(attr.lastModifiedTime().toMillis());

                    items.add(info);
                }
            } catch (Exception e) {
                Utils.logInfo(e.toString());
            }

            // Add sync job info to metadata
            final SyncDao syncDao = new SyncDao(context);
            String syncFolderPath = SyncPaths.getSyncDir();
            // The sync directory gets a trailing slash so it compares equal to folder paths, which
            // are stored with one.
            if (!syncFolderPath.endsWith("/")) {
                syncFolderPath += "/";
            }
            // Find sync jobs
            if (syncFolderPath.equals(metadata.getPath())) {
                for (Metadata item : items) {
                    SyncJob syncJob = syncDao.findByLocalFolder(item.getName());
                    if (syncJob != null) {
                        item.setExtraInfo(syncJob);
                    }
                }
            }

            return new Result2<>(items);
        }
    }

    @Override
    public Result2<Bitmap> getThumbnail2(Metadata metadata) {
        Result2<Bitmap> result = null;

        if (new File(metadata.getPath()).exists()) {
            if (Utils.isImage(metadata.getName())) {
                result = loadImageThumbnail(metadata);
            } else if (Utils.isAudio(metadata.getName())) {
                result = loadAudioArtwork(metadata);
            } else if (Utils.isVideo(metadata.getName())) {
                result = loadVideoThumbnail(metadata);
            }
        }

        if (result == null) {
            result = new Result2<Bitmap>(false);
        }

        return result;
    }

    @Override
    public Result2<Metadata> upload(Metadata sourceItem, Metadata dstFolder, ProgressListener2 listener) {
        FileInputStream fis = null;
        OutputStream out = null;
        File destFile = null;
        try {
            // Copies a local file into dstFolder in 60,000-byte chunks with progress and
            // cancellation. Copying a file onto its own path returns success at once, because
            // opening the target for writing first could empty the source.
            String targetPath = FilenameUtils.concat(dstFolder.getPath(), sourceItem.getName());
            if (sourceItem.getPath().equals(targetPath)) {
                return new Result2<Metadata>(true, sourceItem);
            }

            // The source opens first, so a source that has gone leaves the destination untouched.
            File srcFile = new File(sourceItem.getPath());
            long length = srcFile.length();
            fis = new FileInputStream(srcFile);

            destFile = new File(targetPath);
            out = FileHelper.openOutputStream(new File(targetPath));

            byte[] buffer = new byte[60000];
            int len;
            long totalLen = 0;
            double lastPercent = 0;
            double percent;
            // Start copy in chunks
            while ((len = fis.read(buffer)) > 0) {
                // Cancellation is checked before each write, so at most one chunk that was read is
                // dropped; the partial target is deleted after the loop.
                if (isCancelled()) {
                    break;
                }
                totalLen += len;
                try {
                    out.write(buffer, 0, len);
                } catch (Exception ex) {
                    try {
                        out.close();
                        destFile.delete();
                    } catch (Exception e) {
                        // do nothing
                    }
                    try {
                        fis.close();
                    } catch (Exception e) {
                        // do nothing
                    }
                    // A failed write closes and deletes the partial target and clears the
                    // cancelled flag, so the next transfer starts uncancelled.
                    setCancelled(false);
                    return new Result2<Metadata>(false, ex);
                }
                // Without a listener or a known positive length there is no progress to report,
                // which also avoids dividing by zero.
                if (listener == null || length <= 0) {
                    continue;
                }
                // Whole-percent steps from long division: for a 1,000,000-byte file, the first
                // chunk gives 100*60000/1000000 = 6, so one update is sent at 6 and none again
                // until the value reaches 7 or more.
                percent = ((100L*totalLen) / length);
                if ((percent - lastPercent) >= 1) {
                    listener.onProgressUpdate(totalLen, length);
                    lastPercent = percent;
                }
            }
            if (isCancelled()) {
                try {
                    out.close();
                    destFile.delete();
                } catch (Exception e) {
                    // do nothing
                }
                try {
                    fis.close();
                } catch (Exception e) {
                    // do nothing
                }
                setCancelled(false);
                return new Result2<Metadata>(false);
            }
            try {
                out.close();
            } catch (Exception e) {
                // do nothing
            }
            try {
                fis.close();
            } catch (Exception e) {
                // do nothing
            }

            // The returned reference starts from a clone of the destination folder, and its path
            // is the folder path concatenated with the file name.
            Metadata destRef = dstFolder.clone();
            destRef.setName(sourceItem.getName());
            destRef.setRawPath(dstFolder.getPath() + sourceItem.getName());
            destRef.setParent(dstFolder);
            destRef.setFolder(false);
            return new Result2<>(true, destRef);
        } catch (Exception ex) {
            // destFile is set before out is opened, so a non-null out means there is a partial
            // target to delete.
            try {
                if (out != null) {
                    out.close();
                    destFile.delete();
                }
            } catch (Exception e) {
                // do nothing
            }
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                // do nothing
            }
            return new Result2<Metadata>(false, ex);
        }
    }

    @Override
    public Result2<String> getShareUrl(Metadata item) {
        try {
            String ipAddress = AppHelper.getLocalIpAddress(getContext());
            StringBuffer sb = new StringBuffer();
            // Builds an http address from the device's local IP, the primary port and the
            // URL-encoded item name; the item's folder is not part of the address.
            sb.append("http://").append(ipAddress).append(":").append(AppHelper.getPrimaryPort(getContext())).append("/").append(Uri.encode(item.getName()));
            return new Result2<>(true, sb.toString());
        } catch (Exception e) {
            Log.d("Streamable URL", e.toString());
            return new Result2<String>(false, e);
        }
    }

    @Override
    public Result2<Void> createFile(Metadata parent, String filename) {
        try {
            // The new path is plain concatenation, so parent's path needs a trailing separator.
            // createNewFile returns false when the file already exists, which is reported with the
            // conflict message.
            String newFilePath = parent.getPath() + filename;
            boolean ok = new File(newFilePath).createNewFile();
            if (!ok) {
                Log.d("createFolderSync", "Failed to create folder");
                return new Result2<Void>(false, new IOException(getContext().getString(ResourceIdsPrimary.conflictMessage)));
            }
        } catch (Exception e) {
            Log.d("createFolderSync", e.toString());
            return new Result2<Void>(false, e);
        }
        return new Result2<Void>();
    }

    @Override
    public Result2<Void> deleteFiles(List<Metadata> items) {
        try {
            // Deletes items in order and stops at the first failure; items deleted before it stay
            // deleted.
            for (Metadata item : items) {
                File targetFile = new File(item.getPath());
                boolean ok = FileHelper.delete(targetFile);
                if (!ok) {
                    return new Result2<Void>(false);
                }
            }
        } catch (Exception e) {
            Log.d("delete", e.toString());
            return new Result2<Void>(false, e);
        }
        return new Result2<Void>(true);
    }

    @Override
    public InputStream openStream2(Metadata item) throws IOException {
        // A null path gives a null stream rather than an exception, and the caller must close any
        // stream returned.
        if (item.getPath() == null) {
            return null;
        }
        return new FileInputStream(new File(item.getPath()));
    }

    @Override
    public Result2<Metadata> createFolder(Metadata parent,
                                String folderName) {
        // The new folder's reference starts from a clone of the parent, and its raw path ends with
        // a slash to match how folder paths are compared elsewhere.
        Metadata folderRef = parent.clone();
        try {
            String newDirPath = parent.getPath() + folderName + "/";
            folderRef.setParent(parent);
            folderRef.setRawPath(newDirPath);
            // mkdirs also returns false when the folder already exists, so creating an existing
            // folder fails but still returns the reference built for it.
            boolean created = new File(newDirPath).mkdirs();
            if (!created) {
                return new Result2<Metadata>(false, folderRef, null);
            }
        } catch (Exception e) {
            return new Result2<Metadata>(false, folderRef, null);
        }
        return new Result2<Metadata>(folderRef);
    }
}
