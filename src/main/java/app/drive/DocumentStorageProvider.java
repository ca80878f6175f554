/*
 * Presents a document tree that the user granted through the Storage Access Framework as a storage
 * provider. Most operations first map a Metadata path onto a DocumentFile. They use the
 * DocumentFile already cached on the Metadata, or else find the persisted tree URI named by the
 * server extras and walk its children by name. Listing, create, rename, move and delete then act
 * on those DocumentFiles through the content resolver. Upload and copy stream bytes in 60000-byte
 * chunks and remove the partial target on error or cancellation. Thumbnails are chosen by file
 * name: EXIF data for JPEG images, tag artwork for audio, and a frame taken from a temporary local
 * HTTP stream for video, each cached at a path from MetadataHelper.
 */
package app.drive;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import app.util.FileHelper;
import app.util.ThumbnailLoader;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.ndklibs.TagLib;
import com.alrinex.ndklibs.TagObject;
import com.alrinex.ndklibs.ThumbnailGenerator;

import app.prefs.ServerControl;
import app.prefs.AppHelper;

import app.common.StorageProtocol;
import app.util.Utils;

import app.client.MetadataHelper;
import app.client.Result2;
import app.client.ProgressListener2;

import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.imaging.ImageMetadataReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class DocumentStorageProvider extends StorageProvider {

    /**
     * Stores the context and server description in fields inherited from StorageProvider. Nothing
     * is resolved here, so a missing or revoked tree grant only shows up when an operation calls
     * getRootDocumentFile.
     */
    public DocumentStorageProvider(Context context, ServerInfo serverInfo){
        this.serverInfo = serverInfo;
        this.context = context;
    }

    /**
     * Returns the tree's DocumentFile, or null when no matching persisted permission exists or
     * building the tree fails. Exceptions are logged, not thrown, so every caller must check for
     * null.
     */
    public DocumentFile getRootDocumentFile(){
        try {
            Uri persistedUri = getPersistedTreeUri();
            if (persistedUri == null) {
                return null;
            }
            final DocumentFile pickedDir = DocumentFile.fromTreeUri(context, persistedUri);
            if (pickedDir != null) {
                return pickedDir;
            }
        }
        catch (Exception ex){
            Utils.logThrowable(ex);
        }
        return null;
    }

    /**
     * Gives up both the read and the write grant on the matched tree URI. After that
     * getPersistedTreeUri no longer finds it, and getRootDocumentFile returns null until a new
     * grant is persisted. Errors are only logged.
     */
    public void releaseTreeUriPermission() {
        try {
            Uri persistedUri = getPersistedTreeUri();
            if (persistedUri != null) {
                context.getContentResolver().releasePersistableUriPermission(persistedUri, (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            }
        }
        catch (Exception ex){
            Utils.logThrowable(ex);
        }
    }

    // Returns the last persisted permission whose path and host match the stored ones.
    private Uri getPersistedTreeUri(){
        String path = serverInfo.getExtras().get("STORAGE_DOCUMENT_URI_PATH_KEY");
        String host = serverInfo.getExtras().get("STORAGE_DOCUMENT_URI_HOST_KEY");
        Uri uriStorageKey = null;
        // Both extras must be present; otherwise null is returned without querying the resolver.
        if (path != null && host != null) {
            List<UriPermission> persistedUris = context.getContentResolver().getPersistedUriPermissions();
            for (UriPermission perm : persistedUris) {
                Uri uri = perm.getUri();
                String key = uri.getHost();
                // The URI host is the provider authority and the path identifies the tree, so both
                // must equal the stored values. When several permissions match, each later one
                // overwrites the earlier match.
                if (path.equals(uri.getPath()) && host.equals(key)) {
                    uriStorageKey = uri;
                }
            }
        }
        return uriStorageKey;
    }

    // Walks down the tree one path segment at a time.
    private DocumentFile resolvePath(DocumentFile file, String[] paths){
        DocumentFile tmpFile = file;
        // foundFile starts false, so an empty segment array skips the loop and yields null rather
        // than the starting folder.
        boolean foundFile = false;
        for (int i = 0; i < paths.length; i++) {
            foundFile = false;
            String path = paths[i];
            // Each segment costs a full listFiles call on the current folder, so resolving
            // "/a/b/c" lists three folders. The first child whose name matches becomes the folder
            // for the next segment.
            for (DocumentFile subFile : tmpFile.listFiles()) {
                if (path.equals(subFile.getName())){
                    if (i <= paths.length - 1 && !tmpFile.isDirectory()) {
                        continue;
                    }
                    tmpFile = subFile;
                    foundFile = true;
                    break;
                }
            }
            // A missing segment ends the walk at once with foundFile false, so the method returns
            // null instead of a partial match.
            if (!foundFile){
               break;
            }
        }

        if (foundFile) {
            return tmpFile;
        }
        return null;
    }

    /**
     * Prefers the DocumentFile cached on the Metadata, which getRoot, listFiles and createFolder
     * set. Only when none is cached does it walk the path from the tree root.
     */
    public DocumentFile getDocumentFile(Metadata metadata){
        DocumentFile target = metadata.getDocumentFile();
        if (target != null){
            return target;
        }
        metadata.getPath();
        // Splitting "/Music/a.mp3" gives "", "Music" and "a.mp3". The empty pieces left by leading
        // or doubled slashes are dropped, and the walk gets "Music" and "a.mp3". The path "/"
        // splits into an empty array and returns the root itself. An empty path splits into one
        // empty piece, which filters to nothing, so resolvePath returns null.
        String[] pathArray = metadata.getPath().split("/");
        DocumentFile currentFile = getRootDocumentFile();
        if (currentFile == null){
            return null;
        }
        if (pathArray.length != 0) {
            List<String> result = new ArrayList<>();
            for (int i = 0; i < pathArray.length; i++) {
                if (!Utils.isNullOrEmpty(pathArray[i])) {
                    result.add(pathArray[i]);
                }
            }
            return resolvePath(currentFile, result.toArray(new String[0]));
        }
        else {
            return currentFile;
        }
    }

    /**
     * Takes a video frame through a local HTTP stream, because the native generator is given a URL
     * rather than a content URI. The result starts as a failure with no bitmap and is returned
     * unchanged if no URL is available or an exception occurs.
     */
    private Result2<Bitmap> getVideoThumbnail(Metadata metadata){
        Result2<Bitmap> result = new Result2<>(false, null);
        try {
            Metadata thumbnailMetadata = MetadataHelper.getThumbnailMetadata(getContext(), metadata, serverInfo);
            Bitmap thumbnail = null;
            // Serving starts before getHttpUrl is asked for the stream URL. The finally block
            // stops it again on every path out of the method.
            ServerControl.startServing(getContext(), serverInfo, metadata);
            Result2<String> streamUrl = getHttpUrl(metadata);
            if (streamUrl != null && streamUrl.success) {
                FileHelper.createParentDirs(thumbnailMetadata.getPath());
                // The generator writes the frame to the thumbnail path and returns an orientation.
                // The loader applies that orientation while scaling to the configured square size.
                int orientation = ThumbnailGenerator.generate(streamUrl.data, thumbnailMetadata.getPath());
                if (new File(thumbnailMetadata.getPath()).exists()) {
                    try {
                        int thumbSize = AppHelper.getThumbnailSize();
                        ThumbnailLoader decoder = new ThumbnailLoader(thumbnailMetadata.getPath(), thumbSize, thumbSize, orientation);
                        thumbnail = decoder.decode();
                        if (thumbnail != null){
                            // The scaled bitmap overwrites the raw frame, so the cached file holds
                            // the smaller version.
                            ThumbnailLoader.saveBitmap(thumbnail, thumbnailMetadata.getPath());
                            result = new Result2<>(true, thumbnail);
                        }
                    }
                    catch (OutOfMemoryError outOfMemoryEx){
                        Utils.logFatal(outOfMemoryEx);
                    }
                }
                // If no bitmap came out after the URL was obtained, an empty file is left at the
                // thumbnail path and a failed result is returned.
                if (thumbnail == null){
                    new File(thumbnailMetadata.getPath()).createNewFile();
                    result = new Result2<>(false);
                }
            }
        }
        catch (Exception ex){
            Utils.logThrowable(ex);
        }
        finally {
            ServerControl.stopServing();
        }

        return result;
    }

    /**
     * Reads the start of the audio document into memory and lets TagLib pull cover art from its
     * tags. The art bytes are written unchanged to the thumbnail path.
     */
    private Result2<Bitmap> getEmbeddedArtThumbnail(Metadata metadata) {
        Result2<Bitmap> result = null;

        Metadata thumbnailMetadata = MetadataHelper.getThumbnailMetadata(getContext(), metadata, serverInfo);

        DocumentFile documentFile = getDocumentFile(metadata);
        if (documentFile == null) {
            Utils.logDebug("Failed to get document file");
            return new Result2<>(false);
        }

        byte[] data = null;
        TagObject tagObject = null;

        // Read up to 300 KB before parsing the embedded tags.
        int offset = 1024 * 100;
        // The buffer holds 102400 bytes and the loop stops once the total reaches 307200. Because
        // one read can return up to a full buffer, the captured data can run past 307200 by less
        // than one buffer.
        byte[] bytes = new byte[offset];
        long total = 0;
        ByteArrayOutputStream os = null;
        InputStream inputStream = null;

        try {
            inputStream = context.getContentResolver().openInputStream(documentFile.getUri());
            os = new ByteArrayOutputStream();

            int bytesRead = -1;
            while(-1 != (bytesRead = inputStream.read(bytes))){
                os.write(bytes, 0, bytesRead);
                total += bytesRead;

                // data is set only when this threshold is reached. If the stream ends or
                // cancellation is seen first, data stays null, nothing is parsed and the method
                // returns null, which getThumbnail2 turns into a failed result.
                if  (total >= offset * 3){
                    data = os.toByteArray();
                    break;
                }

                if (cancelled){
                    break;
                }
            }
        } catch (IOException ex) {
            Utils.logThrowable(ex);
        } finally {
            try {
                if (inputStream != null){
                    inputStream.close();
                }
                if (os != null){
                    os.close();
                }
            }
            catch (IOException ex1){
                Utils.logThrowable(ex1);
            }
        }
        if (data != null) {
            TagLib tagLib = new TagLib();
            tagObject = tagLib.parseTags(data, metadata.getName());

            // Art bytes that do not decode to a bitmap are neither cached nor marked, and the
            // result stays null.
            if (tagObject.artworkData != null) {
                Bitmap thumbnail = BitmapFactory.decodeByteArray(tagObject.artworkData, 0, tagObject.artworkData.length);
                if (thumbnail != null) {
                    try {
                        FileUtils.writeByteArrayToFile(new File(thumbnailMetadata.getPath()), tagObject.artworkData);
                    } catch (IOException ex) {
                        Utils.logThrowable(ex);
                    }

                    result = new Result2<>(true, thumbnail);
                }
            } else {
                // When the tags carry no art, an empty file is created at the thumbnail path and a
                // failure is returned.
                try {
                    new File(thumbnailMetadata.getPath()).createNewFile();
                } catch (IOException ex) {
                    Utils.logThrowable(ex);
                }
                result = new Result2<>(false);
            }
        }

        return result;
    }

    /**
     * getThumbnail2 routes image names here. For JPEG names it tries the EXIF thumbnail directory;
     * every other case goes to the base class's thumbnail logic.
     */
    private Result2<Bitmap> getAudioThumbnail(Metadata metadata) {
        Metadata thumbnailMetadata = MetadataHelper.getThumbnailMetadata(getContext(), metadata, serverInfo);
        Result2<Bitmap> albumArtResult = null;
        DocumentFile documentFile = getDocumentFile(metadata);
        if (documentFile == null) {
            Utils.logDebug("Failed to get document file");
            return new Result2<>(false);
        }
        if (Utils.isJpeg(metadata.getName())){
            InputStream inputStream = null;
            try {
                inputStream = this.context.getContentResolver().openInputStream(documentFile.getUri());
                // Only the metadata is parsed to reach the embedded EXIF thumbnail; the full image
                // is not decoded here.
                ExifThumbnailDirectory artInfo = ImageMetadataReader.readMetadata(inputStream).getFirstDirectoryOfType(ExifThumbnailDirectory.class);
                if (artInfo != null && artInfo.hasThumbnailData()){
                    byte [] imageData = artInfo.getThumbnailData();
                    Bitmap tmpThumbnail = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    if (tmpThumbnail != null){
                        // The raw EXIF bytes are cached only after they decode into a bitmap.
                        FileUtils.writeByteArrayToFile(new File(thumbnailMetadata.getPath()), imageData);
                        albumArtResult = new Result2<>(tmpThumbnail);
                    }
                }
            }
            catch (Exception ex){
                Utils.logThrowable(ex);
            }
            finally {
                try {
                    if (inputStream != null){
                        inputStream.close();
                    }
                }
                catch (IOException ex1){
                    Utils.logThrowable(ex1);
                }
            }
        }
        // Non-JPEG images, JPEGs without an EXIF thumbnail and read errors all end here. super
        // calls the base class's getThumbnail2, not the override below, so this cannot loop back
        // into the dispatch.
        if (albumArtResult == null) {
            albumArtResult = super.getThumbnail2(metadata);
        }
        return albumArtResult;
    }

    /**
     * Null or empty names count as dot names, so listFiles skips entries whose name cannot be
     * read, as well as "." and "..".
     */
    private boolean isDotName(String name){
        if (Utils.isNullOrEmpty(name)) {
            return true;
        }
        else {
            return name.equals(".") || name.equals("..");
        }
    }


    /**
     * The raw path "/" splits into no segments, so resolving this root by path also gives the tree
     * root. The root DocumentFile is cached here as well and is null when no grant is found.
     */
    @Override
    public Result2<Metadata> getRoot(){
        Metadata rootMetadata = new Metadata();
        rootMetadata.setName(serverInfo.getName());
        rootMetadata.setFolder(true);
        rootMetadata.setRawPath("/");
        rootMetadata.setProtocolType(StorageProtocol.ProtocolTypeExternalStorage);
        rootMetadata.setServerId(serverInfo.getId());
        rootMetadata.setDocumentFile(getRootDocumentFile());
        return new Result2<>(rootMetadata);
    }

    /**
     * Builds one Metadata per child and caches its DocumentFile, so later operations on a child
     * skip the path walk. Folder raw paths end in "/", so a child path is the parent path plus the
     * name: "/Music/" and "a.mp3" give "/Music/a.mp3".
     */
    @Override
    public Result2<List<Metadata>> listFiles(Metadata metadata){
        List<Metadata> results = new ArrayList<>();
        try {

            DocumentFile folder = getDocumentFile(metadata);
            if (folder == null) {
                // Any folder that cannot be resolved is reported with code 12001 and a permission
                // message, whether the grant or the path is missing.
                return new Result2<>(false, new ProviderException("Insufficient write permission of SDCard or external storage.", 12001));
            }
            else {
                for (DocumentFile subFile : folder.listFiles()) {
                    String filename = subFile.getName();
                    if (isDotName(filename) == false) {
                        Metadata tmpMetadata = new Metadata();
                        tmpMetadata.setServerId(getServerInfo().getId());
                        tmpMetadata.setProtocolType(StorageProtocol.ProtocolTypeExternalStorage);
                        tmpMetadata.setName(filename);
                        tmpMetadata.setParent(metadata);
                        tmpMetadata.setDocumentFile(subFile);
                        if (subFile.isDirectory()) {
                            tmpMetadata.setFolder(true);
                            tmpMetadata.setRawPath(metadata.getPath() + filename + "/");
                        }
                        else {
                            tmpMetadata.setFolder(false);
                            // Size is recorded only for files; folders keep whatever default
                            // Metadata has.
                            tmpMetadata.setFileSize(subFile.length());
                            tmpMetadata.setRawPath(metadata.getPath() + filename);
                        }
                        tmpMetadata.setModifiedTime(subFile.lastModified());
                        results.add(tmpMetadata);
                    }
                }
            }
        }
        catch (Exception ex){
            // A failure partway through the listing discards the entries gathered so far and
            // returns the exception.
            Log.d("contentsOfDirectorySync", ex.toString());
            return new Result2<>(false, ex);
        }
        return new Result2<>(results);
    }

    /**
     * Chooses the source by name: image names go to getAudioThumbnail, audio to
     * getEmbeddedArtThumbnail and video to getVideoThumbnail. Other names, and a null from a
     * helper, become a plain failed result.
     */
    @Override
    public Result2<Bitmap> getThumbnail2(Metadata metadata) {
        Result2<Bitmap> thumbnailResult = null;
        if (Utils.isImage(metadata.getName())) {
            thumbnailResult = getAudioThumbnail(metadata);
        }
        else if (Utils.isAudio(metadata.getName())){
            thumbnailResult = getEmbeddedArtThumbnail(metadata);
        }
        else if (Utils.isVideo(metadata.getName())){
            thumbnailResult = getVideoThumbnail(metadata);
        }
        if (thumbnailResult == null){
            thumbnailResult = new Result2<>(false);
        }
        return thumbnailResult;
    }

    /**
     * Joins the device's local IP, the primary port and only the encoded file name; the folder
     * path is left out. For example, the name "my song.mp3" appears as "my%20song.mp3" after the
     * host and port.
     */
    @Override
    public Result2<String> getShareUrl(Metadata metadata) {
        try {
            String ipAddress = AppHelper.getLocalIpAddress(getContext());
            StringBuffer stringBuffer = new StringBuffer().append("http://").append(ipAddress)
                    .append(":").append(AppHelper.getPrimaryPort(getContext()))
                    .append("/").append(Uri.encode(metadata.getName()));
            return new Result2<>(true, stringBuffer.toString());
        }
        catch (Exception e){
            Log.d("Streamable URL", e.toString());
            return new Result2<>(false, e);
        }
    }

    /**
     * The caller owns the returned stream and must close it. An unresolvable path throws
     * IOException instead of returning null.
     */
    @Override
    public InputStream openStream2(Metadata metadata) throws IOException {
        DocumentFile documentFile = getDocumentFile(metadata);
        if (documentFile != null){
            return context.getContentResolver().openInputStream(documentFile.getUri());
        }
        throw new IOException("Cannot find file!");
    }

    /**
     * Deletes in list order and stops at the first delete that reports false; documents removed
     * before that stay removed. An entry that does not resolve gives null, and the exception from
     * calling delete on it is caught and returned.
     */
    @Override
    public Result2<Void> deleteFiles(List<Metadata> metadataList){
        try {
            for (Metadata metadata : metadataList){
                DocumentFile documentFile = getDocumentFile(metadata);
                if (documentFile.delete() == false){
                    return new Result2<>(false);
                }
            }
            return new Result2<>(true);
        }
        catch (Exception ex){
            Log.d("delete", ex.toString());
            return new Result2<>(false, ex);
        }
    }

    /**
     * Only single files are handled; a folder falls through to a failed result. The opened stream,
     * length and modification time go to the base class's copyStream, which writes to downloadTo
     * and reports progress.
     */
    @Override
    public Result2<Void> download(
            Metadata downloadFrom, Metadata downloadTo, ProgressListener2 listener) {
        try {
            if (!downloadFrom.isFolder()) {
                DocumentFile documentFile = getDocumentFile(downloadFrom);
                if (documentFile == null) {
                    Utils.logDebug("Failed to get document file");
                    return new Result2<>(false);
                }
                InputStream inputStream = context.getContentResolver().openInputStream(documentFile.getUri());
                long modifiedTime = documentFile.lastModified();
                return super.copyStream(inputStream, documentFile.length(), modifiedTime, downloadTo, listener);
            }
        }
        catch (Exception ex){
            return new Result2(false, ex);
        }
        return new Result2<>(false);
    }

    /**
     * For each item the source, its parent and the destination are resolved separately, because
     * moveDocument needs the source parent URI. The loop stops at the first null result, and
     * earlier moves stay done. A part that does not resolve throws, and the exception is returned.
     */
    @Override
    public Result2<Void> move(List<Metadata> metadataList, Metadata destination){
        try {
            for (Metadata metaData : metadataList) {
                Uri sourceUri = getDocumentFile(metaData).getUri();
                Uri sourceParentUri = getDocumentFile(metaData.getParent()).getUri();
                Uri targetUri = getDocumentFile(destination).getUri();
                Uri result = DocumentsContract.moveDocument(context.getContentResolver(), sourceUri, sourceParentUri, targetUri);
                if (result == null) {
                    return new Result2<>(false);
                }
            }
            return new Result2<>(true);
        }
        catch (Exception ex){
            Log.d("move", ex.toString());
            return new Result2<>(false, ex);
        }
    }

    /**
     * Fails when the path cannot be resolved or the provider rejects the new name. Exceptions are
     * logged under the same tag as move.
     */
    @Override
    public Result2<Void> rename(Metadata metadata, String newFileName){
        try {
            DocumentFile documentFile = getDocumentFile(metadata);
            if (documentFile == null) {
                return new Result2<>(false);
            }
            if (!documentFile.renameTo(newFileName)) {
                return new Result2<>(false);
            }
            return new Result2<>(true);
        }
        catch (Exception ex){
            Log.d("move", ex.toString());
            return new Result2<>(false, ex);
        }
    }

    /**
     * Copies a local file into the tree folder given by uploadTo and keeps the local file name.
     * Unknown types fall back to application/octet-stream. The returned Metadata has no cached
     * DocumentFile, so later calls on it resolve by path.
     */
    @Override
    public Result2<Metadata> upload(
            Metadata uploadFrom, Metadata uploadTo, ProgressListener2 listener) {
        try {
            File file = new File(uploadFrom.getPath());
            DocumentFile parentFolder = getDocumentFile(uploadTo);
            String mimeType = Utils.getMimeType(file.getName());
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }
            Metadata newFile = new Metadata();
            newFile.setName(file.getName());
            newFile.setFolder(false);
            newFile.setRawPath(uploadTo.getPath() + file.getName());
            newFile.setParent(uploadTo);
            // newFile has no cached DocumentFile yet, so this walks its path to find any entry
            // already there.
            DocumentFile existingFile = getDocumentFile(newFile);
            // An existing file found at the target path is deleted before createFile, so the new
            // document takes its name. A folder of that name stays, and createFile picks a free
            // name. Failures of that delete are ignored.
            if (existingFile != null) {
                if (existingFile.isFile() && file.getName().equals(existingFile.getName())) {
                    try {
                        existingFile.delete();
                    } catch (Exception ex) {

                    }
                }
            }
            // If parentFolder or the created file is null, the next dereference throws and the
            // outer catch returns the failure.
            DocumentFile targetFile = parentFolder.createFile(mimeType, file.getName());
            OutputStream os = context.getContentResolver().openOutputStream(targetFile.getUri());
            if (os == null) {
                return new Result2<>(false);
            }
            InputStream is = new FileInputStream(file);
            long total = file.length();
            long written = 0;
            int progress = 0;
            int length = 60000;
            byte[] bytes = new byte[length];
            while(true){
                int ln;
                try {
                    ln = is.read(bytes);
                }
                catch (IOException ex){
                    discardPartial(os, targetFile, is);
                    return new Result2<>(false, ex);
                }
                // Cancellation is checked after each read and before the write. On cancel the
                // partial document is deleted and the flag is reset.
                if (isCancelled()){
                    discardPartial(os, targetFile, is);
                    return new Result2<>(false);
                }
                // A read of zero or fewer bytes is treated as the end of the file.
                if (ln <= 0){
                    break;
                }
                written += ln;
                try {
                    os.write(bytes, 0, ln);
                }
                catch (Exception ex){
                    discardPartial(os, targetFile, is);
                    return new Result2<>(false, ex);
                }
                // Progress is reported only when the whole-number percentage rises. With a total
                // of 10,000,000 bytes and 60000-byte chunks, the first chunk gives 0 and no call,
                // and the second gives 1 and one call. A zero-length file never reports.
                if (listener != null && total > 0){
                    int prog = (int) ((written * 100) / total);
                    if (prog - progress >= 1) {
                        progress = prog;
                        listener.onProgressUpdate(written, total);
                    }
                }
            }
            // Close failures are only logged; the upload still returns success with newFile.
            try {
                os.close();
            } catch (Exception ex1) {
                Utils.logThrowable(ex1);
            }
            try {
                is.close();
            } catch (Exception ex1) {
                Utils.logThrowable(ex1);
            }
            return new Result2<>(true, newFile);
        }
        catch (Exception ex){
            return new Result2<>(false, ex);
        }
    }

    /**
     * Returns a clone of the parent Metadata whose parent and raw path are set to the new folder,
     * with the path being the name plus "/". On failure the same Metadata is returned with a false
     * flag and no exception.
     */
    @Override
    public Result2<Metadata> createFolder(Metadata metadata, String name) {
        Metadata newMetadata = metadata.clone();
        try {
            String path = metadata.getPath() +name +"/";
            newMetadata.setParent(metadata);
            newMetadata.setRawPath(path);

            DocumentFile parentDocumentFile = getDocumentFile(metadata);
            if (parentDocumentFile != null){
                DocumentFile createdFolder = parentDocumentFile.createDirectory(name);
                if (createdFolder!= null){
                    // Caching the created DocumentFile lets later operations on the new folder
                    // skip the path walk.
                    newMetadata.setDocumentFile(createdFolder);
                    return new Result2<>(newMetadata);
                }
                else {
                    return new Result2<>(false, newMetadata, null);
                }
            }
            else {
                return new Result2<>(false, newMetadata, null);
            }
        }
        catch (Exception ex){
            return new Result2<>(false, newMetadata, null);
        }
    }

    /**
     * Creates an empty text/plain document in the resolved folder. The Metadata built here is used
     * only locally, so callers get just a success flag. Exceptions are logged and reported as
     * false.
     */
    @Override
    public Result2<Void> createFile(Metadata metadata, String name){
        Metadata newFile = metadata.clone();
        try {
            String path = metadata.getPath() + name + "/";
            newFile.setParent(metadata);
            newFile.setRawPath(path);
            DocumentFile parentDocumentFile = getDocumentFile(metadata);
            if (parentDocumentFile != null) {
                DocumentFile createdFile = parentDocumentFile.createFile("text/plain",name);
                if (createdFile != null) {
                    newFile.setDocumentFile(createdFile);
                    return new Result2<>(true);
                }
            }
        }
        catch (Exception ex){
            Utils.logThrowable(ex);
        }
        return new Result2<>(false);
    }

    /**
     * Copies one document to a destination that must not exist yet and whose parent must resolve.
     * Unlike upload it reports no progress. Every failure becomes false rather than a Result.
     */
    public boolean copyFile(Metadata source, Metadata destination) {
        try {
            DocumentFile sourceDocumentFile = getDocumentFile(source);
            if (sourceDocumentFile == null){
                return false;
            }
            DocumentFile destDocumentFile = getDocumentFile(destination);
            // An existing destination stops the copy instead of overwriting it.
            if (destDocumentFile != null){
                return false;
            }
            DocumentFile destParentDoc = getDocumentFile(destination.getParent());
            if (destParentDoc == null){
                return false;
            }
            String mimeType = Utils.getMimeType(destination.getName());
            if (mimeType == null){
                mimeType = "application/octet-stream";
            }
            DocumentFile targetDocumentFile = destParentDoc.createFile(mimeType, destination.getName());
            OutputStream os = context.getContentResolver().openOutputStream(targetDocumentFile.getUri());
            InputStream is = context.getContentResolver().openInputStream(sourceDocumentFile.getUri());
            // Both streams must open before any bytes move; otherwise the method returns false.
            if (os != null && is != null) {
                int length = 60000;
                byte[] bytes = new byte[length];
                while(true){
                    int ln;
                    try {
                        ln = is.read(bytes);
                    }
                    catch (IOException ex){
                        discardPartial(os, targetDocumentFile, is);
                        return false;
                    }
                    // Cancellation is polled between reads, as in upload, and discardPartial
                    // removes the incomplete copy.
                    if (isCancelled()){
                        discardPartial(os, targetDocumentFile, is);
                        return false;
                    }
                    if (ln <= 0){
                        break;
                    }
                    try {
                        os.write(bytes, 0, ln);
                    }
                    catch (Exception ex){
                        discardPartial(os, targetDocumentFile, is);
                        return false;
                    }
                }
                try {
                    os.close();
                } catch (Exception ex1) {
                    Utils.logThrowable(ex1);
                }
                try {
                    is.close();
                } catch (Exception ex1) {
                    Utils.logThrowable(ex1);
                }
                return true;
            }
            else {
                return false;
            }
        }
        catch (Exception ex){
            Utils.logThrowable(ex);
            return false;
        }
    }

    /**
     * Closes both streams, deletes the partial target and clears the cancel flag, so the next
     * operation does not start out cancelled. Failures are logged.
     */
    private void discardPartial(OutputStream os, DocumentFile target, InputStream is) {
        // The output stream is closed before the delete, and both share one try block. A close
        // that throws therefore skips the delete, and only the logging runs.
        try {
            os.close();
            target.delete();
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }
        try {
            is.close();
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }
        setCancelled(false);
    }
}
