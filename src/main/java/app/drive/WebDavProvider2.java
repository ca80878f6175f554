/*
 * Implements a WebDAV storage backend on top of WebDavClient. The constructor reads the server's
 * extras once to fix the base URL (scheme and authority only), the SSL trust flag and the
 * credentials. Every later operation appends a URI-encoded Metadata path to that base before
 * calling the client. Failures are mostly returned inside Result2 rather than thrown, but
 * openStream2 lets IOException escape. getThumbnail2 picks an image, audio or video loader by file
 * name; the audio and video loaders cache their thumbnail, or an empty marker file, at a path from
 * MetadataHelper, and the audio loader, upload and download poll the inherited cancelled flag
 * while streaming.
 */
package app.drive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import app.util.FileHelper;
import app.util.ThumbnailLoader;
import app.util.Utils;

import app.common.ResourceIdsPrimary;

import app.prefs.AppHelper;
import app.prefs.IconMapper;
import app.prefs.ServerControl;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.ndklibs.TagLib;
import com.alrinex.ndklibs.TagObject;
import com.alrinex.ndklibs.ThumbnailGenerator;

import app.client.MetadataHelper;
import app.client.ProgressListener2;
import app.client.Result2;

import app.webdav.RemoteFileEntry;
import app.webdav.WebDavClient;

import app.webdav.impl.HttpDavClient;
import app.webdav.impl.HttpStatusException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.apache.commons.io.FileUtils;

public class WebDavProvider2 extends StorageProvider {

    /**
     * Built once in the constructor; it stays null when the extras carry no SERVER_URL.
     */
    private WebDavClient davClient;
    /**
     * Holds only scheme and authority, so each Metadata path, which already begins at the server
     * root, is appended to it as is.
     */
    private String baseUrl;
    /**
     * Passed to the HTTPS client and also decides in listFiles whether SSL errors are reported raw
     * or wrapped.
     */
    private boolean trustedServer = false;

    public WebDavProvider2(Context context, ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
        this.context = context;

        Map<String, String> extras = serverInfo.getExtras();
        String urlString = extras.get("SERVER_URL");
        // Returning here leaves baseUrl and davClient null, and no client is built.
        if (null == urlString) {
            Utils.logDebug("[DEBUG] webdav url string is null, need debug.");
            return;
        }
        baseUrl =  extractServerRoot(urlString);

        // set ssl/trusted server
        String trustStr = extras.get("TRUSTED_SERVER");
        if (null != trustStr) {
            // Only "true", "yes" or "1", in any case, turn trust on; any other value leaves it
            // false.
            trustedServer = "true".equalsIgnoreCase(trustStr) ||
                    "yes".equalsIgnoreCase(trustStr) ||
                    "1".equalsIgnoreCase(trustStr);
        }

        HttpDavClient client;
        // A plain http URL never uses the trust flag, so both client options are false.
        if (urlString.startsWith("https://")){
            client = new HttpDavClient(true, trustedServer);
        } else {
            client = new HttpDavClient(false, false);
        }

        // A non-empty temporary login takes precedence over the saved user name; the password
        // below follows the same rule.
        String username = extras.get("SMB_TEMP_LOGIN_NAME_KEY");
        if (Utils.isNullOrEmpty(username)) {
            username = extras.get("SMB_USER_NAME_KEY");
        }

        String password = extras.get("SMB_TEMP_LOGIN_PASSWD_KEY");
        if (Utils.isNullOrEmpty(password)) {
            password = extras.get("SMB_PASSWORD_KEY");
        }

        // Missing credentials become empty strings, so setCredentials never receives null.
        if (null == username) {
            username = "";
        }
        if (null == password) {
            password = "";
        }
        client.setCredentials(username, password);
        davClient = client;
    }

    /**
     * For JPEG names the whole file is requested, but only its embedded EXIF thumbnail is decoded
     * and cached as raw bytes; other images, and JPEGs without a usable EXIF thumbnail, go to the
     * base class loader when they are at most 50 MB.
     */
    private Result2<Bitmap> loadImageThumbnail(Metadata metadata) {
        InputStream stream = null;
        Result2<Bitmap> result = null;
        // Encoding keeps "/" as a separator while escaping the rest, e.g. "/a b/c.jpg" becomes
        // "/a%20b/c.jpg" after baseUrl.
        String filepath = baseUrl + Uri.encode(metadata.getPath(), "/");
        Metadata cachedFile = MetadataHelper.getThumbnailMetadata(getContext(), metadata, this.serverInfo);
        // embedded EXIF thumbnail of JPEG images
        if (Utils.isJpeg(metadata.getName())) {
            try {
                stream = davClient.get(filepath);
                ExifThumbnailDirectory exifThumbnail = ImageMetadataReader.readMetadata(stream)
                        .getFirstDirectoryOfType(ExifThumbnailDirectory.class);
                if (null != exifThumbnail && exifThumbnail.hasThumbnailData()) {
                    byte[] data = exifThumbnail.getThumbnailData();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap != null) {
                        // The raw EXIF bytes are cached only after BitmapFactory has shown they
                        // decode.
                        FileUtils.writeByteArrayToFile(new File(cachedFile.getPath()), data);
                        result = new Result2<Bitmap>(bitmap);
                    }
                }
            } catch (Exception e) {
                // Any failure here is logged and leaves result null, so the size-limited fallback
                // below still runs.
                Utils.logThrowable(e);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {}
                }
            }
        }

        // files up to 50 MB fall back to the generic thumbnail
        if (result == null && metadata.getFileSize() <= 52428800L) {
            // The base class implementation is called, not this class's override, so there is no
            // dispatch back to loadImageThumbnail; files over 52428800 bytes leave result null.
            result =  super.getThumbnail2(metadata);
        }
        return result;
    }

    /**
     * Buffers the start of the file and hands it to TagLib for embedded artwork. A stream that
     * ends before 300 KB is parsed whole. If it is cancelled or fails before 300 KB are buffered,
     * sampleData stays null, nothing is cached and null is returned.
     */
    private Result2<Bitmap> loadAudioThumbnail(Metadata metadata) {
        InputStream stream = null;
        String filepath = baseUrl + Uri.encode(metadata.getPath(), "/");;
        Result2<Bitmap> result = null;
        Metadata cachedFile = MetadataHelper.getThumbnailMetadata(getContext(), metadata, this.serverInfo);
        // Chunks of 102400 bytes; three full reads reach the 307200-byte threshold below.
        final int bufferSize = 100 * 1024;
        byte[] sampleData = null;
        byte[] buffer = new byte[bufferSize];
        ByteArrayOutputStream outputStream = null;

        try {
            stream = davClient.get(filepath);
            int bufferLength = 0;
            long limitSize = 0;
            outputStream = new ByteArrayOutputStream();
            // only the first 300 KB are read to parse the tags
            while (-1 != (bufferLength = stream.read(buffer))) {
                outputStream.write(buffer, 0, bufferLength);
                limitSize += (long)bufferLength;
                // The check runs after the write, so the sample holds at least 307200 bytes and
                // may exceed that by less than one chunk.
                if (limitSize >= 307200) {
                    sampleData = outputStream.toByteArray();
                    break;
                }
                if (cancelled) {
                    break;
                }
            }
            // An empty stream leaves limitSize at 0, so sampleData stays null and no tags are
            // parsed.
            if (null == sampleData && !cancelled && limitSize > 0) {
                sampleData = outputStream.toByteArray();
            }
            // The finally block closes both streams again, which also covers the path where read
            // throws.
            stream.close();
            outputStream.close();
        } catch (IOException e) {
        } finally {
            try {
                if (null != stream) {
                    stream.close();
                }
                if (null != outputStream) {
                    outputStream.close();
                }
            } catch (IOException e) {}
        }

        if (null != sampleData) {
            TagObject object = new TagLib().parseTags(sampleData, metadata.getName());
            // When artwork is present but does not decode, result stays null and no cache file is
            // written.
            if (null != object.artworkData) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(object.artworkData, 0,object.artworkData.length);
                if (bitmap != null) {
                    try {
                        FileUtils.writeByteArrayToFile(new File(cachedFile.getPath()), object.artworkData);
                    } catch (IOException e) {
                        Utils.logThrowable(e);
                    }
                    // A failed cache write is only logged; the decoded bitmap is still returned.
                    result = new Result2<Bitmap>(true, bitmap);
                }
            } else {
                try {
                    // no artwork: an empty cache file marks it so it is not queried again
                    (new File(cachedFile.getPath())).createNewFile();
                } catch (IOException e) {
                    Utils.logThrowable(e);
                }
                result = new Result2<Bitmap>(false);
            }
        }
        return result;
    }

    private String extractServerRoot(String urlString) {
        String serverRootPath = null;

        if (null == urlString) {
            return "";
        } else if (urlString.startsWith("http://")) {
            int index = urlString.indexOf("/", "http://".length());
            if (index > 0) {
                serverRootPath = urlString.substring(0, index);
            }
        } else if (urlString.startsWith("https://")) {
            int index = urlString.indexOf("/", "https://".length());
            if (index > 0) {
                serverRootPath = urlString.substring(0, index);
            }
        }

        if (null != serverRootPath) {
            return serverRootPath;
        } else {
            return urlString;
        }
    }

    /**
     * Exposes the remote file through the local serving component, lets the native generator write
     * a frame to the cache path, then scales that frame to the configured thumbnail size and saves
     * it back over the same path. The finally block stops serving on every exit, including the
     * early return when no HTTP URL is available.
     */
    private Result2<Bitmap> loadVideoThumbnail(Metadata metadata) {
        Bitmap rbitmap = null;
        // The default is a failure, returned as is when the URL lookup fails or an exception is
        // thrown before a frame is produced.
        Result2<Bitmap> result = new Result2(false, null);
        try {
            Metadata cachedFile = MetadataHelper.getThumbnailMetadata(getContext(), metadata, this.serverInfo);

            ServerControl.startServing(getContext(), serverInfo, metadata);
            Result2<String> ret = getHttpUrl(metadata);
            if (null == ret || !ret.success) {
                return result;
            }
            String tmpUrl= ret.value;


            FileHelper.createParentDirs(cachedFile.getPath());
            // The returned rotation is applied when the frame is decoded below.
            int rotation = ThumbnailGenerator.generate(tmpUrl, cachedFile.getPath());

            // The existence of the file is the only sign that the generator produced a frame.
            if ((new File(cachedFile.getPath())).exists()) {
                try {
                    int thumbSize = AppHelper.getThumbnailSize();
                    ThumbnailLoader loader = new ThumbnailLoader(cachedFile.getPath(), thumbSize, thumbSize, rotation);
                    Bitmap bitmap = loader.decode();
                    if (bitmap != null) {
                        ThumbnailLoader.saveBitmap(bitmap, cachedFile.getPath());
                        result = new Result2<Bitmap>(true, bitmap);
                        rbitmap = bitmap;
                    }
                } catch(OutOfMemoryError e) {

                }
            }
            // createNewFile leaves an existing file untouched, so a frame the generator wrote but
            // that failed to decode stays on disk.
            if (rbitmap == null) {
                // no valid video frame: an empty cache file marks it so it is not thumbnailed again
                (new File(cachedFile.getPath())).createNewFile();
                result = new Result2<Bitmap>(false);
            }
        } catch (Exception e) {
            // Any exception is logged and the result set so far is returned.
            Utils.logThrowable(e);
        } finally {
            ServerControl.stopServing();
        }
        return result;
    }

    @Override
    public Result2<Bitmap> getThumbnail2(Metadata metadata) {
        Result2<Bitmap> ret = null;

        // The name checks run in this order and the first match wins; other names get no loader.
        if (Utils.isImage(metadata.getName())) {
            ret = loadImageThumbnail(metadata);
        } else if (Utils.isAudio(metadata.getName())) {
            ret = loadAudioThumbnail(metadata);
        } else if (Utils.isVideo(metadata.getName())) {
            ret = loadVideoThumbnail(metadata);
        }
        
        // Loaders may return null, so callers always receive a Result2, a failure in that case.
        if (null == ret) {
            ret = new Result2<Bitmap>(false);
        }

        return ret;
    }


    @Override
    public Result2<Void> rename(final Metadata metadata, String newFileName) {
        String oldFilepath = baseUrl + Uri.encode(metadata.getPath(), "/");

        StringBuilder destUrlBuilder = new StringBuilder();
        destUrlBuilder.append(baseUrl);
        String parentPath = metadata.getParent().getPath();
        // Exactly one "/" ends up between baseUrl and the parent path, and between that path and
        // the name.
        if (!parentPath.startsWith("/")) {
            destUrlBuilder.append("/");
        }
        if (!Utils.isNullOrEmpty(parentPath)) {
            destUrlBuilder.append(Uri.encode(parentPath, "/"));
            if (!parentPath.endsWith("/")) {
                destUrlBuilder.append("/");
            }
        }
        destUrlBuilder.append(Uri.encode(newFileName, "/"));
        if (metadata.isFolder()) {
            destUrlBuilder.append("/");
        }
        String newFilepath = destUrlBuilder.toString();
        try {
            // A failed move is logged and its exception returned in the result.
            davClient.move(oldFilepath, newFilepath);
        } catch (IOException e) {
            Utils.logThrowable(e);
            return new Result2<Void>(false, e);
        }

        return new Result2(true);
    }

    @Override
    public Result2<Void> move(List<Metadata> src, Metadata dest)  {
        for (Metadata metadata : src) {
            String oldFilepath = baseUrl + Uri.encode(metadata.getPath(), "/");

            StringBuilder destUrlBuilder = new StringBuilder();
            destUrlBuilder.append(baseUrl);
            if (!dest.getPath().startsWith("/")) {
                destUrlBuilder.append("/");
            }
            if (!Utils.isNullOrEmpty(dest.getPath())) {
                destUrlBuilder.append(Uri.encode(dest.getPath(), "/"));
                if (!dest.getPath().endsWith("/")) {
                    destUrlBuilder.append("/");
                }
            }
            destUrlBuilder.append(Uri.encode(metadata.getName(), "/"));
            if (metadata.isFolder()) {
                destUrlBuilder.append("/");
            }
            String newFilepath = destUrlBuilder.toString();

            try {
                davClient.move(oldFilepath, newFilepath);
            } catch (IOException e) {
                Utils.logThrowable(e);
                return new Result2<Void>(false, e);
            }
        }

        return new Result2(true);
    }


    @Override
    public Result2<Metadata> upload(
            final Metadata src,
            Metadata dest,
            ProgressListener2 listener)
    {
        // Folders are rejected without contacting the server.
        if (src.isFolder()) {
            return new Result2<Metadata>(false);
        }

        StringBuilder destUrlBuilder = new StringBuilder();
        destUrlBuilder.append(baseUrl);
        // Unlike rename and move, no "/" is inserted between baseUrl and dest's path, so dest's
        // path is expected to begin with "/".
        destUrlBuilder.append(Uri.encode(dest.getPath(), "/"));
        if (!dest.getPath().endsWith("/")) {
            destUrlBuilder.append("/");
        }
        destUrlBuilder.append(Uri.encode(src.getName(), "/"));
        String destURLPath = destUrlBuilder.toString();
        final ProgressListener2 progressListener = listener;
        final File localFile = new File(src.getPath());
        final long length = localFile.length();

        // Streams the local file straight into the request body, with the content length taken
        // from the file size when the request is built.
        final RequestBody requestBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                // A null content type means the body itself adds no Content-Type header.
                return null;
            }

            @Override
            public long contentLength() {
                return length;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;

                try {
                    long transferred = 0;
                    double lastReportedPercent = 0;
                    source = Okio.source((localFile));

                    long read;
                    // Reads up to 2 MB per step into the sink's buffer and flushes it, so no more
                    // than one step is buffered at a time.
                    while ((read = source.read(sink.buffer(), 2 * 1024 * 1024)) != -1) {
                        transferred += read;
                        sink.flush();

                        // On cancellation the loop stops and the remaining bytes are not written.
                        if (cancelled) {
                            break;
                        }

                        if (progressListener != null) {
                            // The percentage uses long integer division before the double
                            // conversion, e.g. 150 of 1000 bytes gives 15; a report is sent only
                            // after a rise of at least one point. An empty file reads -1 at once,
                            // so this division is never reached.
                            double percent = 100 * transferred / length;
                            if (percent - lastReportedPercent >= 1) {
                                progressListener.onProgressUpdate(transferred, length);
                                lastReportedPercent = percent;
                            }
                        }


                    }
                } finally {
                    // Closes the file source on every exit from writeTo.
                    Util.closeQuietly(source);
                }
            }
        };

        try {
            davClient.upload(destURLPath, requestBody);
        } catch (IOException e) {
            // Upload failures are returned without being logged.
            return new Result2<Metadata>(false, e);
        }
        // The returned metadata is built locally from dest, not read back from the server. Its raw
        // path is dest's path and the name, joined by one "/".
        Metadata newFile = dest.clone();
        newFile.setName(src.getName());
        newFile.setRawPath(Utils.joinPath(dest.getPath(), src.getName()));
        newFile.setParent(dest);
        // Folders were rejected at the start, so the new entry is always a file.
        newFile.setFolder(false);
        return new Result2<Metadata>(true, newFile);
    }

    @Override
    public Result2<Void> download(
            Metadata src,
            Metadata dest,
            ProgressListener2 listener)
    {
        if (src.isFolder()) {
            return new Result2<Void>(false);
        }

        String filepath = baseUrl + Uri.encode(src.getPath(), "/");

        File localFile = new File(dest.getPath());
        if (localFile.exists()) {
            localFile.delete();
        }
        final long maxStepSize = 2 * 1024 * 1024;
        final long totalFileSize = src.getFileSize();
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        byte[] buffer = new byte[(int) maxStepSize];
        int bufferLength = 0;
        long totalRead = 0;
        double lastReportedPercent = 0;

        try {
            if (localFile.createNewFile()) {
                inputStream = davClient.get(filepath);
                fileOutputStream = new FileOutputStream(localFile);
                while ((bufferLength = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, bufferLength);
                    totalRead += bufferLength;

                    if (this.cancelled) {
                        break;
                    }

                    // Progress is skipped when the expected size is unknown or zero, which also
                    // avoids dividing by zero.
                    if (listener != null && totalFileSize > 0) {
                        double percent = 100 * totalRead / totalFileSize;;
                        if (percent - lastReportedPercent >= 1) {
                            listener.onProgressUpdate(totalRead, totalFileSize);
                            lastReportedPercent = percent;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An I/O error removes the partial file before the failure is returned.
            if (localFile.exists()) {
                localFile.delete();
            }
            return new Result2(false, e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {}
        }

        // A cancelled download leaves no local file and fails.
        if (this.cancelled) {
            if (localFile.exists()) {
                localFile.delete();
            }
            return new Result2<>(false);
        }

        // A negative time makes setLastModified throw IllegalArgumentException, which the empty
        // catch swallows along with any other error, so the download still counts as successful.
        try {
            if (localFile.exists()) {
                localFile.setLastModified(src.getModifiedTime());
            }
        } catch (Exception e) {
        }

        return new Result2<>(true);
    }


    @Override
    public Result2<Metadata> getRoot() {
        Metadata rootFile = new Metadata();
        rootFile.setName(serverInfo.getName());

        ServerInfo serverInfo = getServerInfo();
        Map<String, String> extras = serverInfo.getExtras();
        String urlString = extras.get("SERVER_URL");
        if (urlString != null) {
            URI rootURI = URI.create(Uri.encode(urlString, "[]:/&#?=@"));
            String path = rootURI.getPath();
            rootFile.setRawPath(path);

            rootFile.setFolder(true);
            rootFile.setProtocolType(serverInfo.getProtocol());
            rootFile.setServerId(this.serverInfo.getId());
        }

        return new Result2<Metadata>(rootFile);
    }

    /**
     * Both paths get a trailing "/" and the check is whether the root ends with the entry, e.g.
     * root "/dav/docs" and entry "/docs" give true; listFiles uses this to drop an entry that
     * names the listed directory itself.
     */
    private boolean isSubPath(String rootPath, String pathEntry) {
        String root = rootPath;
        String entry = pathEntry;
        if (!root.endsWith("/")) {
            root += "/";
        }
        if (!entry.endsWith("/")) {
            entry += "/";
        }
        if (root.endsWith(entry)) {
            return true;
        } else {
            return false;
        }
    }
    @Override
    public Result2<List<Metadata>> listFiles(Metadata directory) {
        List<Metadata> files = new ArrayList<Metadata>();
        String fileUrl = baseUrl + Uri.encode(directory.getPath(), "/");
        try {
            List<RemoteFileEntry> entries = davClient.list(fileUrl);
            for (RemoteFileEntry entry : entries) {
                if (isSubPath(directory.getPath(), entry.getPath())) {
                    continue;
                }
                Metadata file = new Metadata();
                String entryName = entry.getName();
                file.setName(entryName);
                file.setRawPath(entry.getPath());

                if (entry.isFolder()) {
                    file.setFolder(true);
                } else {
                    file.setFolder(false);
                    file.setFileSize(entry.getSize());
                }

                if (entry.getLastModified() != null) {
                    file.setModifiedTime(entry.getLastModified().getTime());
                }
                file.setServerId(serverInfo.getId());
                file.setProtocolType(getServerInfo().getProtocol());
                file.setParent(directory);
                files.add(file);
            }
        } catch (SSLHandshakeException | SSLPeerUnverifiedException e) {
            // trusted servers report the raw SSL error
            if (trustedServer) {
                return new Result2<List<Metadata>>(false, e);
            } else {
                // 11000: SSL certificate error code
                ProviderException ex = new ProviderException(e.getMessage(), 11000);
                return new Result2<List<Metadata>>(false, ex);
            }
        } catch (HttpStatusException e) {
            // Only status 401 is turned into a ProviderException with localized text; other status
            // errors are returned unchanged.
            if (e.getStatusCode() == 401) {
                String err = IconMapper.getText(getContext(), ResourceIdsPrimary.errorUnauthorized);
                // 3: unauthorized error code
                ProviderException ex = new ProviderException(err, 3);
                return new Result2<List<Metadata>>(false, ex);
            } else {
                return new Result2<List<Metadata>>(false, e);
            }
        } catch (IOException e) {
            Utils.logThrowable(e);
            return new Result2<List<Metadata>>(false, e);
        }
        return new Result2<List<Metadata>>(files);
    }

    @Override
    public Result2<String> getShareUrl(Metadata item) {
        try {
            String localIp = AppHelper.getLocalIpAddress(context);
            StringBuffer urlHeaderBuffer = new StringBuffer();
            urlHeaderBuffer.append("http://").append(localIp).append(":").append(AppHelper.getPrimaryPort(context));

            StringBuffer urlBuffer = new StringBuffer();
            urlBuffer.append(urlHeaderBuffer.toString());
            urlBuffer.append("/").append(Uri.encode(item.getName()));

            return new Result2(true, urlBuffer.toString());
        } catch (Exception e) {
            Utils.logThrowable(e);
            return new Result2(false, e);
        }
    }

    @Override
    public Result2<Void> createFile(Metadata parent, String name) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(baseUrl);
        urlBuilder.append(Uri.encode(parent.getPath(), "/"));
        if (parent.getPath().endsWith("/")) {
            //raw path already end with "/"
            urlBuilder.append(Uri.encode(name, "/"));
        } else {
            urlBuilder.append("/");
            urlBuilder.append(Uri.encode(name, "/"));
        }

        String filepath = urlBuilder.toString();
        try {
            davClient.put(filepath, new byte[] {});
        } catch (IOException e) {
            return new Result2<Void>(false, e);
        }
        return new Result2<Void>(true);
    }

    @Override
    public Result2<Void> deleteFiles(List<Metadata> deleteFiles) {
        try {
            // Deletions run in list order and stop at the first failure, which is returned; files
            // already deleted stay deleted.
            for (Metadata deleteEntity : deleteFiles) {
                String filePath = baseUrl + Uri.encode(deleteEntity.getPath(), "/");
                davClient.delete(filePath);
            }
        } catch (IOException e) {
            Utils.logThrowable(e);
            return new Result2<Void>(false, e);
        }
        return new Result2<Void>(true);
    }

    @Override
    public InputStream openStream2(Metadata entity) throws IOException {
        String filepath = baseUrl + Uri.encode(entity.getPath(), "/");
        InputStream inputStream = null;
        inputStream = davClient.get(filepath);
        return inputStream;
    }

    @Override
    public Result2<Metadata> createFolder(Metadata parent, String folderName) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(baseUrl);
        urlBuilder.append(Uri.encode(parent.getPath(), "/"));
        if (!parent.getPath().endsWith("/")) {
            urlBuilder.append("/");
        }
        urlBuilder.append(Uri.encode(folderName, "/"));
        urlBuilder.append("/");
        String newFolderPath = urlBuilder.toString();

        // The metadata is built before the request, so a failed result still carries it; it starts
        // from a clone of parent, so any field not reset here keeps the parent's value.
        Metadata newFolder = parent.clone();
        String newRawPath = Utils.joinPath(parent.getPath(), folderName) + "/";
        newFolder.setParent(parent);
        newFolder.setRawPath(newRawPath);
        newFolder.setName(folderName);

        try {
            davClient.createDirectory(newFolderPath);
        } catch (IOException e) {
            Utils.logThrowable(e);
            return new Result2<Metadata>(false, newFolder, e);
        }
        return new Result2<Metadata>(true, newFolder);
    }
}
