/*
 * Gives the app's file browser access to an SMB server by passing each remote operation to a
 * native Kit built from a shared Config. The constructor fills that Config from the server's
 * extras map. Listing turns each FileMeta into a Metadata whose path is the parent path plus the
 * entry name, and drops dot entries, IPC$, and some other entries. Reads go through a local
 * InputStream that fetches byte ranges by callback; image and audio thumbnails read through it,
 * while videos are served over a local HTTP server to a thumbnail generator. The cancel flag
 * inherited from the base class is read by progress callbacks, listing and deletion, and is
 * cleared or set again by several of them.
 */
package app.drive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import app.common.ResourceIdsPrimary;
import app.common.StorageProtocol;
import app.prefs.AppHelper;
import app.prefs.AppPreferences;
import app.prefs.IconMapper;
import app.prefs.ServerControl;
import app.util.FileHelper;
import app.util.ThumbnailLoader;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.ndklibs.Config;
import com.alrinex.ndklibs.DownloadDataHandler;
import com.alrinex.ndklibs.FileHandle;
import com.alrinex.ndklibs.FileMeta;
import com.alrinex.ndklibs.Kit;
import com.alrinex.ndklibs.ProgressHandler;
import com.alrinex.ndklibs.TagLib;
import com.alrinex.ndklibs.TagObject;
import com.alrinex.ndklibs.ThumbnailGenerator;

import app.client.MetadataHelper;
import app.client.ProgressListener2;
import app.client.Result2;

import com.drew.metadata.exif.ExifThumbnailDirectory;

import com.drew.imaging.ImageMetadataReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Each operation builds its own Kit from the shared config; only an open stream keeps a Kit and
 * file handle between calls.
 */
public class SmbFileProvider extends StorageProvider {
    /**
     * Filled once by initConfig from the constructor with credentials, domain, host, port,
     * network-scan flag and local IP; if the HOST extra is missing, only the credentials are set.
     */
    private com.alrinex.ndklibs.Config config = null;
    /**
     * True only when the SMB_SHOW_ADMIN_SHARES extra is exactly "true"; isHiddenEntry then keeps
     * names ending in "$", except IPC$.
     */
    private boolean showAdminShares = false;


    /**
     * initConfig reads the server extras and the context, so it runs only after both fields are
     * assigned.
     */
    public SmbFileProvider(Context context, ServerInfo info) {
        this.context= context;
        this.serverInfo = info;
        initConfig();
    }

    /**
     * The message comes from the exception, else from the fallback text, else from a default
     * resource string. A message such as "[0xC000006D] failed" yields the bracketed code
     * "0xC000006D", which is checked against a fixed list. Any other message keeps its text and
     * gets code 0.
     */
    private ProviderException toErrorResult(Exception ex, String fallbackMessage) {
        String message = (ex == null) ? null : ex.getMessage();
        if (message == null) {
           // An empty fallback is treated the same as a missing one.
           if(fallbackMessage==null || fallbackMessage.equals(""))
               message = IconMapper.getText(getContext(), ResourceIdsPrimary.resourceIdLowerK5);
           else
               message=fallbackMessage;
        }
        String err = null;
        if(message.startsWith("[")) {
            int idx = message.indexOf(']');
            // The index must be above 0, so a "]" right after the "[" still yields an empty code
            // that matches nothing; a message with no "]" yields no code.
            if(idx>0)
                err= message.substring(1, idx);
        }
        int errCode = 0;
        // These three status codes, compared ignoring case, replace the raw message with a
        // localized one and set code 3; every other bracketed code keeps the server's text.
        if(err!=null && (err.equalsIgnoreCase("0xC00000BB") || err.equalsIgnoreCase("0xC000006D") || err.equalsIgnoreCase("0xC0000022"))) {
            message = IconMapper.getText(getContext(),ResourceIdsPrimary.resourceIdUpperC3);
            errCode= 3;
        }
        ProviderException pe = new ProviderException(message, errCode);

        return pe;
    }

    /**
     * Works depth-first: it lists the children, deletes files directly, recurses into subfolders,
     * and removes each child's local cached copy. Only then does it delete the folder itself,
     * because the folder must be empty by that point.
     */
    private void deleteRecursive(Metadata metadata) throws Exception {
        if(isCancelled())
            return;

        Kit kit = new Kit(config);
        String strPath;
        Result2<List<Metadata>> result = listFiles(metadata);
        // When listFiles sees a cancel, it clears the flag and returns a Result2 with no list. A
        // successful result without a list is read as that case, and the flag is raised again so
        // that callers further up the recursion also stop.
        if(result!=null && result.success && result.value == null) {
            setCancelled(true);
            return;
        }
        // If the listing failed, the loop is skipped, but deleteFolder below still runs on this
        // folder.
        if(result!=null && result.value != null)
        {
            for (int i = 0; i < result.value.size(); i++) {
                Metadata meta = null;
                meta = result.value.get(i);

                // Without skipping "." and "..", the recursion would walk back into this folder or
                // its parent.
                if (Utils.isNullOrEmpty(meta.getName()))
                    continue;
                else if (meta.getName().equals(".") || meta.getName().equals(".."))
                    continue;
                // Breaking here still falls through to deleteFolder on the current folder.
                if(isCancelled())
                    break;
                if (meta.isFolder()) {
                    deleteRecursive(meta);
                } else {
                    kit.deleteFile(meta.getPath());
                }

                //clear local cache
                try{
                    // A failure to clear the local copy is only logged, so the remote deletion
                    // carries on.
                    Metadata thumbMeta= MetadataHelper.getLocalMetadata(getContext(), meta, getServerInfo(), false);
                    File thumbFile= new File(thumbMeta.getPath());
                    thumbFile.delete();
                }catch(Exception ex){
                    Utils.logThrowable(ex);
                }
            }
        }

        //now delete the metadata itself
        strPath= metadata.getPath();
        // Also reached after a cancel break or a failed listing, so the folder may still hold
        // entries at this point.
        kit.deleteFolder(strPath);
    }


    /**
     * For JPEG names, tries the EXIF embedded thumbnail first. Files up to 50 MB then fall back to
     * the base class. Larger files with no usable embedded thumbnail return null, which
     * getThumbnail2 turns into a failed result.
     */
    private Result2<Bitmap> loadImageThumbnail(Metadata metadata){
        Result2<Bitmap> result= null;
        InputStream in = null;
        Metadata thumbFile= MetadataHelper.getThumbnailMetadata(getContext(), metadata, serverInfo);

        if (Utils.isJpeg(metadata.getName())) {
            try {
                in = openStream2(metadata);
                // The metadata reader pulls bytes through openStream2, so each read becomes a
                // remote range request.
                ExifThumbnailDirectory artworkInfo = ImageMetadataReader.readMetadata(in).getFirstDirectoryOfType(ExifThumbnailDirectory.class);

                //try getting embedded thumbnail if available
                if(artworkInfo!=null && artworkInfo.hasThumbnailData()){
                    // The raw EXIF bytes are both decoded for display and written unchanged to the
                    // thumbnail cache path, so no re-encoding takes place.
                    byte[] data = artworkInfo.getThumbnailData();
                    Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if(bm != null){
                        //save to the thumbnail file
                        FileUtils.writeByteArrayToFile(new File(thumbFile.getPath()), data);
                        result= new Result2<Bitmap>(true, bm);
                    }
                }

            } catch (Exception ex) {
                // A parse or network failure is logged and leaves result null, which sends the
                // file to the size-limited fallback below.
                Utils.logThrowable(ex);
            } finally {
                try { if (in != null) { in.close(); } }
                catch (IOException e) { }
            }
        }

        // 50 * 1024 * 1024 = 52,428,800 bytes; a file of exactly that size still uses the
        // base-class thumbnail.
        if (result == null && metadata.getFileSize() <= 50 * 1024 * 1024) {
            result= super.getThumbnail2(metadata);
        }

        return result;
    }


    /**
     * Buffers the start of the file and hands it to TagLib to extract embedded artwork. Decodable
     * artwork is cached and returned; no artwork leaves an empty file at the cache path and
     * returns a failed result; undecodable artwork or no bytes returns null.
     */
    private Result2<Bitmap> loadAudioArtwork(Metadata metadata){
        Result2<Bitmap> result= null;
        InputStream in = null;
        Metadata thumbFile= MetadataHelper.getThumbnailMetadata(getContext(), metadata, serverInfo);

        //try to get artwork by parsing audio tags
        byte[] buf = new byte[128 * 1024];
        int readCount;
        byte[] bytes = null;
        ByteArrayOutputStream outAudio=null;
        try {
            in= openStream2(metadata);
            outAudio= new ByteArrayOutputStream();
            long sum = 0;
            while (-1 != (readCount = in.read(buf))) {
                outAudio.write(buf, 0, readCount);
                sum+=readCount;
                // bytes is set only when at least 512 KB have been buffered. With a 128 KB buffer
                // this is usually after four reads. A cancel or an IOException leaves bytes null,
                // and the method returns null; an earlier end of stream keeps what was read.
                if(sum >= 512*1024){    //only need to read in 512k data
                    bytes= outAudio.toByteArray();
                    break;
                }
                if(cancelled)
                    break;
            }
            // A 300 KB file reads 131,072, 131,072 and 44,856 bytes before -1; the sum of 307,200
            // is under the limit, so the whole file is kept here.
            if(bytes == null && readCount == -1 && sum > 0)
                bytes= outAudio.toByteArray();
        } catch (IOException ioEx) {
            //no tag data to parse
        } finally {
            try { if (in != null) { in.close();}}
            catch (IOException ioEx) {}
            try { if (outAudio != null) { outAudio.close();}}
            catch (IOException ioEx) {}
        }

        if(bytes != null) {
            // Only the buffered prefix reaches the parser, so tags stored after the first 512 KB
            // are not seen.
            TagObject tagObj = (new TagLib()).parseTags(bytes, metadata.getName());
            if(tagObj.artworkData != null) {
                Bitmap bm = BitmapFactory.decodeByteArray(tagObj.artworkData, 0, tagObj.artworkData.length);
                if(bm != null){
                    //save to the thumbnail file
                    try {
                        // A failure to write the cache file is logged, and the decoded bitmap is
                        // still returned.
                        FileUtils.writeByteArrayToFile(new File(thumbFile.getPath()), tagObj.artworkData);
                    } catch (IOException e) {
                        Utils.logThrowable(e);
                    }
                    result = new Result2<Bitmap>(true, bm);
                }
            }
            else {
                // With no artwork in the tags, an empty file is created at the cache path before
                // the failed result is returned.
                try {
                    new File(thumbFile.getPath()).createNewFile();
                } catch (IOException e) {
                    Utils.logThrowable(e);
                }
                result= new Result2<Bitmap>(false);
            }
        }

        return result;
    }


    /**
     * Serves the remote file over the local HTTP server and lets the native generator write a
     * frame to the cache path. That file is then decoded at thumbnail size and saved back to the
     * same path. The server is stopped on every path, including exceptions.
     */
    private Result2<Bitmap> generateVideoThumbnail(Metadata metadata)
    {
        // The failed default is what is returned when no URL is available or an exception is
        // caught.
        Result2<Bitmap> result= new Result2<Bitmap>(false, null);
        try {
            Metadata thumbFile = MetadataHelper.getThumbnailMetadata(getContext(), metadata, serverInfo);

            //start the local http server for this file
            ServerControl.startServing(getContext(), serverInfo, metadata);
            // The URL must be requested after startServing, since the generator fetches the video
            // through it.
            Result2<String> ret = getHttpUrl(metadata);
            if (ret != null && ret.success) {
                Bitmap bm = null;
                //generate the thumbnail file first, then decode it
                FileHelper.createParentDirs(thumbFile.getPath());
                // The generator's return value is not checked here; it is passed on as the fourth
                // argument of the ThumbnailLoader.
                int hr = ThumbnailGenerator.generate(ret.value, thumbFile.getPath());
                if(new File(thumbFile.getPath()).exists()){
                    try {
                            //get thumbnail
                        int thumbnailRatio = AppHelper.getThumbnailSize();
                            // The same configured size is used for both width and height.
                            ThumbnailLoader ldr= new ThumbnailLoader(thumbFile.getPath(), thumbnailRatio, thumbnailRatio, hr);
                            bm = ldr.decode();
                        if (bm != null) {
                            // The scaled bitmap overwrites the file the generator wrote, so later
                            // loads read the smaller image.
                            ThumbnailLoader.saveBitmap(bm, thumbFile.getPath());
                            result = new Result2<Bitmap>(true, bm);
                        }
                    }catch (OutOfMemoryError memEx){
                    }
                }

                // Reached when the generator wrote no file, decoding gave null, or decoding ran
                // out of memory; an empty file is then left at the cache path.
                if(bm == null) {
                    new File(thumbFile.getPath()).createNewFile();
                    result= new Result2<>(false);
                }
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        }
        finally {
            // Runs on every exit, including the early returns and exceptions above, so the server
            // does not keep serving this file.
            ServerControl.stopServing();
        }

        return result;
    }


    /**
     * Its return value goes back to the native transfer: false once the task is cancelled,
     * otherwise true. A missing listener still lets the transfer continue.
     */
    private boolean reportProgress(ProgressListener2 progressListener2, long largeloadedValue, long longLength){
        if(isCancelled())
            return false;
        else if(progressListener2 == null)
            return true;

        progressListener2.onProgressUpdate(largeloadedValue, longLength);
        return true;
    }


    /**
     * Builds the raw path by plain concatenation, so parentPath must end with "/"; listFiles makes
     * sure of that. For parent "/share/docs/" and entry "pics/", the raw path is
     * "/share/docs/pics/" and the name is "pics".
     */
    private Metadata toMetadata(FileMeta meta, String parentPath) {
        Metadata result = new Metadata();
        result.setServerId(getServerInfo().getId());
        result.setProtocolType(StorageProtocol.ProtocolTypeSamba);
        String path= meta.name;
        result.setRawPath(parentPath + path);

        try {
            if (meta.isDirectory) {
                result.setFolder(true);
                if (path.endsWith("/"))
                    path = path.substring(0, path.length() - 1);
                result.setName(path);
            } else {
                result.setFolder(false);
                result.setName(path);
                // Only files get a size; folders keep whatever default Metadata has.
                result.setFileSize(meta.fileSize);
            }

            // The native time is in seconds as a double, so 1.5 becomes 1500 ms; any fraction
            // below a millisecond is dropped.
            result.setModifiedTime((long) (meta.modificationTime * 1000.0));
            result.setHidden(meta.isHidden);

        } catch (Exception e) {
            // On an exception, the partly filled Metadata is still returned, so a bad entry does
            // not fail the whole listing.
            Utils.logThrowable(e);
        }

        return result;
    }


    /**
     * Temporary login extras take precedence over the saved user name and password, and missing
     * values become "".
     */
    private void initConfig() {
        String tmpName = getServerInfo().getExtras().get("SMB_TEMP_LOGIN_NAME_KEY");
        String tmpPwd =  getServerInfo().getExtras().get("SMB_TEMP_LOGIN_PASSWD_KEY");

        if(tmpName==null) {
            tmpName = getServerInfo().getExtras().get("SMB_USER_NAME_KEY");

        }
        if(tmpPwd==null) {
            tmpPwd = getServerInfo().getExtras().get("SMB_PASSWORD_KEY");
        }

        if(tmpName==null)
            tmpName= "";
        if(tmpPwd==null)
            tmpPwd= "";

        config= new Config();
        config.username= tmpName;
        config.password= tmpPwd;

        if (!Utils.isNullOrEmpty(config.username)) {
            int lastSlash = config.username.lastIndexOf('\\');
            if (lastSlash > 0) {
                config.domain = config.username.substring(0, lastSlash);
                config.username = config.username.substring(lastSlash+1);
            } else {
                lastSlash = config.username.lastIndexOf('/');
                if (lastSlash > 0) {
                    config.domain = config.username.substring(0, lastSlash);
                    config.username = config.username.substring(lastSlash+1);
                }
            }
        }

        String tmpValue =  getServerInfo().getExtras().get("SMB_SHOW_ADMIN_SHARES");
        if (tmpValue != null && tmpValue.equals("true"))
            showAdminShares = true;
        else
            showAdminShares = false;


        String url = getServerInfo().getExtras().get("HOST");
        // Without a HOST extra, the method returns before setting host, port, the network-scan
        // flag or the local IP.
        if (url == null)
            return;

        int sep = -1;

        //get host name
        if (url.contains("://")) {   //possible file://, smb://
            sep = url.indexOf("://");
            config.host = url.substring(sep+3);
        }
        else {
            config.host = url;
        }
        config.host= extractHost(config.host);

        //get port, if any
        String tmpPortValue =  getServerInfo().getExtras().get("SMB_SERVER_PORT");
        // A missing value or "445" gives 445, "1445" gives 1445, and text that does not parse,
        // such as "abc", gives 0.
        if (tmpPortValue == null || tmpPortValue.equals("445")) {
            config.port = 445;
        }
        else {
            try {
                config.port = Integer.valueOf(tmpPortValue);
            }
            catch (Exception ex) {
                config.port = 0;
            }
        }

        config.allowNetworkScan = AppPreferences.isNetworkDiscoveryEnabled(getContext());

        final String localIP= AppHelper.getLocalIpAddress(this.getContext());
        config.localIP= localIP;
    }

    private String extractHost(String raw){
        if(raw== null)
            return "";

        //convert back slah to forward
        String normalized= raw.replaceAll("\\\\", "/");

        //remove possible scheme header e.g. file://
        int offset= normalized.indexOf("://");
        if(offset >= 0){
            offset= offset + "://".length();
            normalized= normalized.substring(offset);
        }

        //just get host-port part. if: 10.0.2.3:445/myPhone => 10.0.2.3:445
        offset= normalized.indexOf("/");
        if(offset<0)
            return normalized;

        return normalized.substring(0, offset);
    }

    private String extractPath(String raw){
        //convert back slah to forward
        String normalized= raw.replaceAll("\\\\", "/");

        //remove possible scheme header e.g. file://
        int offset= normalized.indexOf("://");

        if(offset >= 0){
            offset= offset + "://".length();
            normalized= normalized.substring(offset);
        }

        //just get path part. if: 10.0.2.3:445/myPhone => /myPhone
        offset= normalized.indexOf("/");

        if(offset<0)
            return "/";

        return normalized.substring(offset);
    }

    /**
     * Returns true for entries to drop from listings. The "$" test comes before the type test, so
     * when admin shares are shown, a name ending in "$" is kept whatever its type. IPC$ is dropped
     * even then.
     */
    private boolean isHiddenEntry(FileMeta entry){
        if (entry==null)
            return true;

        String value= entry.name;
        if (Utils.isNullOrEmpty(value))
            return true;

        if (value.equals(".") || value.equals("..") || value.equals("IPC$"))
            return true;
        else if (value.endsWith("$"))
            return !this.showAdminShares;
        else if (entry.type==1 || entry.type==3)
            return true;

        return false;
    }


    @Override
    public Result2<Void> rename(final Metadata metadata, String newName) {
        try{
            final Kit kit = new Kit(config);
            String tmpPath = metadata.getParent().getPath() + Utils.trimTrailingDots(newName);
            if (metadata.isFolder())
                tmpPath = tmpPath + "/";
            final String path = tmpPath;

            kit.renamePath(metadata.getPath(), path);
        }catch(Exception ex){
            Utils.logThrowable(ex);
            return new Result2<Void>(false, ex);
        }

        return new Result2<Void>(true);
    }


    @Override
    public Result2<Void> move(List<Metadata> sources, Metadata destination) {
        try {
            Kit kit = new Kit(config);
            for(int i=0; i < sources.size(); i++){
                Metadata toMove= sources.get(i);
                String fromPath= toMove.getPath();
                String sourceName= toMove.getName();
                String toPath= Utils.joinPath(destination.getPath(), Utils.trimTrailingDots(sourceName));

                //folders get a trailing slash
                if(toMove.isFolder())
                    toPath+= "/";

                kit.renamePath(fromPath, toPath);
            }
        }
        catch (Exception ex)
        {
            return new Result2<Void>(false, ex);
        }

        return new Result2<Void>(true);
    }


    @Override
    public Result2<Void> download(final Metadata source, final Metadata dest, final ProgressListener2 progressListener2){

        try{
            //folders are skipped
            if (source.isFolder()){
                return new Result2<>(false);
            }
            else {  //it is a file
                Kit kit = new Kit(config);
                boolean ret = kit.downloadToLocal(source.getPath(), dest.getPath(), source.getFileSize(),
                        (largeloadedValue, longLength) -> {
                            return reportProgress(progressListener2, largeloadedValue, longLength);
                        });

                if(ret== false){
                    String err= IconMapper.getText(getContext(), ResourceIdsPrimary.resourceIdLowerH5);
                    //get rid of incomplete file
                    new File(dest.getPath()).delete();
                    // The fallback text becomes the message, because there is no exception to take
                    // one from.
                    return new Result2<Void>(false, toErrorResult(null, err));
                }
                else if(!isCancelled()){
                    //update last modified timestamp of local
                    try{
                        // The local file gets the remote modification time, but only when it
                        // exists and the time is positive; any error here is ignored, since the
                        // data is already saved.
                        long modTime= source.getModifiedTime();
                        File localFile= new File(dest.getPath());
                        if(localFile.exists() && modTime > 0) {
                            localFile.setLastModified(modTime);
                        }
                    }catch (Exception ex){
                        //swallow
                    }
                }
            }
        }catch(Exception ex){
            String err= IconMapper.getText(getContext(), ResourceIdsPrimary.resourceIdLowerH5);
            //get rid of incomplete file
            new File(dest.getPath()).delete();
            // Here the exception's own message is preferred, and the localized text is used only
            // when the exception has none.
            return new Result2<Void>(false, toErrorResult(ex, err));
        }

        return new Result2<Void>();
    }


    @Override
    protected void finalize ( ) throws Throwable
    {

        super.finalize();
    }

    @Override
    public Result2<Metadata> getRoot() {
        Metadata result = new Metadata();

        if(serverInfo.getName() == null) {
           result.setName("Bad Connection");
           result.setRawPath("BadConnection");
           result.setFolder(true);
            return new Result2<Metadata>(result);
        }

        result.setName(this.serverInfo.getName());

        String host= null;
        String path= null;
        Map<String, String> map = getServerInfo().getExtras();
        host= map.get("HOST");
        if(host == null)
            host= "";
        path= map.get("PATH");

        if(!Utils.isNullOrEmpty(path)) {
            if(path.startsWith("/") ) {
                path = path.substring(1);
            }
            if (host.endsWith("/")) {
                host = host + path;
            } else {
                host = host + "/" + path;
            }
        }
        host = extractPath(host);


        result.setRawPath(host);
        result.setFolder(true);
        result.setProtocolType(StorageProtocol.ProtocolTypeSamba);

        // This null check comes after getServerInfo() was already used above to read the extras.
        if(getServerInfo()!=null)
            result.setServerId(getServerInfo().getId());

        return new Result2<Metadata>(result);
    }


    @Override
    public Result2<List<Metadata>> listFiles(Metadata parentMetadata) {
        List<Metadata> entries= new ArrayList<Metadata>();
        try {
            String strPath= parentMetadata.getPath();
            if (parentMetadata.isFolder() && !strPath.endsWith("/"))
                strPath = strPath + "/";


            Kit kit = new Kit(config);
            FileMeta[] list = kit.contentsOfDirectory (strPath);
            for (FileMeta meta: list) {
                // Does user interrupt this?
                if(isCancelled())
                {
                    setCancelled(false);
                    return new Result2<List<Metadata>>();
                }

                //remove '.', '..' and hidden entries
                if(isHiddenEntry(meta))
                    continue;

                Metadata tmp= toMetadata(meta, strPath);
                tmp.setParent(parentMetadata);
                entries.add(tmp);
            }


        } catch (Exception e) {
            Utils.logThrowable(e);
            return new Result2<List<Metadata>>(false, toErrorResult(e, IconMapper.getText(getContext(), ResourceIdsPrimary.resourceIdLowerI5)));
        }
        return new Result2(entries);
    }


    @Override
    public Result2<Bitmap> getThumbnail2(Metadata metadata) {
        Result2<Bitmap> result=null;
        if(Utils.isImage(metadata.getName()))
            result= loadImageThumbnail(metadata);
        else if(Utils.isAudio(metadata.getName()))
            result= loadAudioArtwork(metadata);
        else if(Utils.isVideo(metadata.getName()))
            result= generateVideoThumbnail(metadata);

        if(result == null)
            result= new Result2<>(false);

        return result;
    }


    @Override
    public Result2<Metadata> upload(final Metadata source, Metadata fileParentMetadata, final ProgressListener2 progresslistener) {
        String err=null;

        try {
            Kit kit = new Kit(config);
            // FilenameUtils.concat joins the names and normalizes the result, so ".." parts in the
            // name are resolved.
            String fullTargetPath = FilenameUtils.concat(fileParentMetadata.getPath(), source.getName());
            File localfile=new File(source.getPath());
            final long fileSize=localfile.length();
            final boolean isLargeFile=isLargeFile(fileSize);

            setCancelled(false);

            try {
                boolean ret = kit.uploadFile(source.getPath(), fullTargetPath, 0, new ProgressHandler() {
                    private double mLastProgress =0;
                    private long mLastProgressBytes =0l;

                    @Override
                    public boolean handler(long sent, long total) {
                        if(isCancelled())
                        {
                            return false;
                        }

                        if (progresslistener != null && total>0) {
                            if(isLargeFile){
                                // Large files report every 4 MB (4,194,304 bytes) and at the final
                                // byte; sent is compared with the local file length, not with
                                // total.
                                if (sent - mLastProgressBytes >= 4 * 1024 * 1024L || sent == fileSize) {
                                    mLastProgressBytes =sent;
                                    progresslistener.onProgressUpdate(sent, total);
                                }
                            }
                            else {
                                // The long division happens before the conversion to double, so
                                // progress moves in whole percents: 2,500 of 10,000 gives 25, and
                                // 2,599 gives 25 as well.
                                double currentProgress = sent * 100L / total;
                                if (currentProgress - mLastProgress >= 1) {
                                    mLastProgress = currentProgress;
                                    progresslistener.onProgressUpdate(sent, total);
                                }
                            }
                        }
                        return true;
                    }
                });

                if (!ret) {
                    err= IconMapper.getText(getContext(), ResourceIdsPrimary.resourceIdLowerJ5);
                    return new Result2<Metadata>(false, toErrorResult(null, err));
                }
            }
            catch(Exception ex2){
                setCancelled(true);
                err= IconMapper.getText(getContext(), ResourceIdsPrimary.resourceIdLowerJ5);
                return new Result2<Metadata>(false, toErrorResult(ex2, err));
            }

            //last bit of examination if the task is in fact being cancelled.
            if(isCancelled())
                return new Result2<Metadata>(false);

            //update last modified timestamp of remote
            try{
                // The local time is in milliseconds and the remote call takes seconds, so 12,345
                // ms becomes 12; the same value is passed as both timestamps.
                kit.updateTimestamp(fullTargetPath,
                        localfile.lastModified()/1000,
                        localfile.lastModified()/1000);
            }catch (Exception ex){
                //swallow
            }

            //clone, instead of create new copy
            Metadata result = fileParentMetadata.clone();
            result.setName(source.getName());
            // Concatenated with no separator, unlike fullTargetPath above, so the parent path must
            // end with "/" for the two to match.
            result.setRawPath(fileParentMetadata.getPath() + source.getName());
            result.setParent(fileParentMetadata);
            result.setFolder(false);
            return new Result2<Metadata>(true, result);
        }
        catch (Exception ex) {
            err= IconMapper.getText(getContext(), ResourceIdsPrimary.resourceIdLowerJ5);
            return new Result2<Metadata>(false, toErrorResult(ex, err));
        }
    }


    @Override
    public Result2<String> getShareUrl(Metadata metadata) {
        try{
            final StringBuffer urlBuilder = new StringBuffer();
            String localHostIP = AppHelper.getLocalIpAddress(getContext());
            int port = AppHelper.getPrimaryPort(getContext());

            urlBuilder.append("http://").append(localHostIP);
            urlBuilder.append(":").append(port).append("/").append(Uri.encode(metadata.getName()));

            return new Result2<String>(true, urlBuilder.toString());
        }catch(Exception ex){
            Utils.logThrowable(ex);
            return new Result2<String>(false, ex);
        }
    }


    @Override
    public Result2<Void> createFile(Metadata parentMeta, String filename) {
        try {
            Kit kit = new Kit(config);
            String filePath = Utils.joinPath(parentMeta.getPath(), Utils.trimTrailingDots(filename));
            boolean ret = kit.uploadFile("", filePath, 0, new ProgressHandler() {
                @Override
                public boolean handler(long arg0, long arg1) {
                    return true;
                }
            });

            if (!ret)
                return new Result2<Void>(false, null, toErrorResult(null, IconMapper.getText(getContext(), ResourceIdsPrimary.resourceIdUpperR0)));
        }
        catch(Exception ex){
            return new Result2<Void>(false, null, toErrorResult(ex, IconMapper.getText(getContext(), ResourceIdsPrimary.resourceIdUpperR0)));
        }

        return new Result2<Void>();
    }


    @Override
    public Result2<Void> deleteFiles(List<Metadata> metadata) {
        try {
            Kit kit = new Kit(config);
            for (int i = 0; i < metadata.size(); i++) {
                if(isCancelled())
                    break;

                Metadata meta= metadata.get(i);
                String fileName = meta.getPath();
                if (fileName == null || fileName.equals(""))
                    continue;

                if (meta.isFolder()) {
                    // The folder's own cached copy is cleared after the recursive delete, since
                    // deleteRecursive clears only its children.
                    deleteRecursive(meta);
                    //clear local cache
                    try{
                        Metadata thumbMeta= MetadataHelper.getLocalMetadata(getContext(), meta, getServerInfo(), false);
                        File thumbFile= new File(thumbMeta.getPath());
                        thumbFile.delete();
                    }catch(Exception ex){
                        Utils.logThrowable(ex);
                    }
                } else {
                    kit.deleteFile(meta.getPath());
                    //clear local cache
                    try{
                        Metadata thumbMeta= MetadataHelper.getLocalMetadata(getContext(), meta, getServerInfo(), false);
                        File thumbFile= new File(thumbMeta.getPath());
                        thumbFile.delete();
                    }catch(Exception ex2){
                        Utils.logThrowable(ex2);
                    }
                }

            }

            return new Result2<Void>(true);
        }
        catch(Exception ex){
            Utils.logThrowable(ex);
            return new Result2<Void>(false, ex);
        }
    }


    @Override
    public InputStream openStream2(Metadata metadata) throws IOException {
        class SmbInputStream extends InputStream {
            private FileHandle handle= null;
            private Kit kit= null;
            /**
             * Offset of the next byte to request; it is moved forward only by bytes actually
             * copied and by skip.
             */
            private long position=0;

            public SmbInputStream(String filePath){
                kit= new Kit(config);
                handle = kit.openFile(filePath);

                if(handle == null) {
                    Utils.logDebug("Failed to open removete file: "+ filePath);
                }
            }

            @Override public int available() throws IOException {
                // The remaining byte count is cast to int and can overflow for more than about 2
                // GB left.
                return (int)(handle.file_size - position);
            }

            @Override public void close() throws IOException {
                if (handle == null) return;
                this.kit.closeFile(handle);
            }

            @Override public int read(byte[] data, int offset, int byteCount)
                    throws IOException {
                // The argument checks follow the usual InputStream contract, so a zero-length
                // request returns 0 and not -1.
                if (handle == null) return -1;

                if (data == null) throw new NullPointerException();
                if (offset < 0 || byteCount < 0 || byteCount > data.length - offset) {
                    throw new IndexOutOfBoundsException();
                }

                if (byteCount == 0)
                    return 0;

                // end of the remote file
                if (position >= handle.file_size)
                    return -1;

                int ret = 0;
                try {
                    // copies the received chunks into the caller's buffer, at most byteCount bytes
                    class ReadChunkHandler implements DownloadDataHandler {
                        /**
                         * count totals bytes copied so far; to is the byte limit for this read,
                         * and offset moves through the caller's buffer.
                         */
                        private int count = 0;
                        private int offset;
                        private int to;
                        private byte[] tos;

                        ReadChunkHandler(byte[] tos, int offset, int to) {
                            this.tos = tos;
                            this.offset = offset;
                            this.to = to;

                        }
                        @Override
                        public boolean handler(ByteBuffer byteBuffer, long dataOffset, long dataLength) {

                            if(byteBuffer==null)
                                return false;
                            else if(isCancelled())
                                return false;

                            int len = byteBuffer.remaining();
                            // The last chunk is trimmed to the space still requested: with to 100,
                            // count 80 and a 50-byte chunk, only 20 bytes are copied and count
                            // reaches 100.
                            if (count + len > this.to) {
                                len = this.to - count;
                            }
                            byteBuffer.get(tos, offset, len);

                            count += len;
                            offset += len;
                            // Returning false tells readData to send no more chunks; this also
                            // happens on a null buffer or a cancel.
                            if(count >=to)
                                return false;

                            if(offset >=tos.length)
                                return false;

                            return true;
                        }
                    }

                    ReadChunkHandler rch= new ReadChunkHandler(data, offset, byteCount);
                    // The read is bounded both by byteCount and by the handler's own limits.
                    this.kit.readData(handle, position, byteCount, rch);

                    if (rch.count > 0) {
                        // Position moves forward only by the bytes copied, so a short read is
                        // resumed from the right offset on the next call.
                        position += rch.count;
                    }
                    ret = rch.count;
                }catch (Exception ex)
                {
                    Utils.logDebug(ex.getMessage());
                    // Native failures are wrapped as IOException, so callers such as the thumbnail
                    // readers see a normal stream error.
                    throw new IOException(ex);
                }

                // A missing handle gives -1, as does a position at or past file_size; a failed
                // read throws.
                return (ret <= 0) ? -1 : ret;
            }

            @Override
            public long skip(long byteCount) throws IOException {
                // Only the position moves; no server call is made. A position past file_size makes
                // the next read return -1.
                position+=byteCount;
                return byteCount;
            }

            @Override public int read() throws IOException {
                byte[] b = new byte[1];
                int res = read(b, 0, 1);
                // The byte is masked to 0–255, so a data byte 0xFF returns 255 and cannot be
                // mistaken for end of stream.
                return res == 1 ? (b[0] & 0xff) : -1;
            }

            @Override public int read(byte[] buffer) throws IOException {
                return read(buffer, 0, buffer.length);
            }
        }

        InputStream fis = new SmbInputStream(metadata.getPath());
        return fis;
    }

    @Override
    public Result2<Metadata> createFolder(Metadata parentMeta, String newFolderName) {
        Metadata newFolderMeta= parentMeta.clone();
        try {
            String filePath = Utils.joinPath(parentMeta.getPath(), Utils.trimTrailingDots(newFolderName)) + "/";
            newFolderMeta.setParent(parentMeta);
            newFolderMeta.setRawPath(filePath);
            newFolderMeta.setName(Utils.trimTrailingDots(newFolderName));

            Kit kit = new Kit(config);
            kit.createFolder(filePath);
        }
        catch(Exception ex){
            return new Result2<Metadata>(false, newFolderMeta, toErrorResult(ex, IconMapper.getText(getContext(), ResourceIdsPrimary.resourceIdUpperS0)));
        }
        return new Result2<Metadata>(true, newFolderMeta);
    }
}
