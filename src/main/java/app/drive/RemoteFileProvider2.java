/*
 * Gives the file browser access to FTP, FTPS and SFTP servers through the native Kit client. The
 * constructor reads the connection settings once from the server's extras map: credentials, key
 * path, passive mode, host and root path, protocol, charset and TLS version. Each operation then
 * calls createKit to build a fresh Kit from those fields. Listings go through listDirectory, which
 * parses raw server lines with Apache Commons Net parsers when the native layer leaves the name
 * empty, and resolves symlinks through resolveSymlink and metadataCache. Thumbnails are chosen by
 * file type, and streamed reads go through FileCacheLoader via RangeInputStream. The base class's
 * cancelled flag is checked in loops and progress callbacks, and some methods reset it.
 */
package app.drive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import app.cachemgr.FileCacheLoader;
import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.ProgressListener2;
import app.client.Result2;
import app.common.StorageProtocol;
import app.common.ViewIds;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import app.prefs.AppHelper;
import app.prefs.ServerControl;
import app.util.FileHelper;
import app.util.ThumbnailLoader;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.ndklibs.Config;
import com.alrinex.ndklibs.FileMeta;
import com.alrinex.ndklibs.Kit;
import com.alrinex.ndklibs.TagLib;
import com.alrinex.ndklibs.TagObject;
import com.alrinex.ndklibs.ThumbnailGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileEntryParser;
import org.apache.commons.net.ftp.parser.CompositeFileEntryParser;
import org.apache.commons.net.ftp.parser.MLSxEntryParser;
import org.apache.commons.net.ftp.parser.MVSFTPEntryParser;
import org.apache.commons.net.ftp.parser.MacOsPeterFTPEntryParser;
import org.apache.commons.net.ftp.parser.NTFTPEntryParser;
import org.apache.commons.net.ftp.parser.NetwareFTPEntryParser;
import org.apache.commons.net.ftp.parser.OS2FTPEntryParser;
import org.apache.commons.net.ftp.parser.UnixFTPEntryParser;
import org.apache.commons.net.ftp.parser.VMSVersioningFTPEntryParser;

/**
 * Connection settings are parsed once in the constructor and kept in fields, and most public
 * operations build their own Kit from them through createKit.
 */
public class RemoteFileProvider2 extends StorageProvider {
    /**
     * Each createKit call overwrites this field, and the operations below work on the Kit they got
     * back from that call.
     */
    private Kit kit;
    private String host;
    /**
     * Stays empty or, once the constructor finishes, ends with "/".
     */
    private String rootPath ="";
    /**
     * createKit reads the port again from the extras rather than from this field.
     */
    private int port = 0;
    private String username;
    private String password;
    private String keyPath;
    private int tlsVersion = 12; // 12: TLS 1.2, 13: TLS 1.3.
    /**
     * True unless the extras say "false" or "no", in any letter case.
     */
    private boolean passiveMode;
    /**
     * One of the FTP_PROTOCOL_* strings, which createKit maps to a native protocol code and a
     * default port.
     */
    private String protocol;
    /**
     * Set only when the constructor gets a non-null server, and createKit returns null while it is
     * unset.
     */
    private ServerInfo serverInfo3;
    /**
     * Maps a parent directory path to its listing, made without symlink resolution. resolveSymlink
     * fills it so that several links into one directory list that directory only once.
     */
    public Map<String, List<Metadata>> metadataCache = new HashMap<String, List<Metadata>>();
    private String charset;


    /**
     * Temporary login values in the extras take priority over the saved user name and password,
     * and empty strings are used when both are absent. A null server is logged and ends
     * construction with every field at its initial value.
     */
    public RemoteFileProvider2(Context context, ServerInfo server) {
        super();
        this.passiveMode = false;
        this.serverInfo = server;
        this.context = context;

        if (serverInfo == null) {
            Utils.logErrorMessage("Server Info is null!");
            return;
        }


        this.serverInfo3 = serverInfo;

        username = serverInfo3.getExtras().get("SMB_TEMP_LOGIN_NAME_KEY");
        password = serverInfo3.getExtras().get("SMB_TEMP_LOGIN_PASSWD_KEY");

        if (username == null) {
            username = serverInfo3.getExtras().get("SMB_USER_NAME_KEY");
        }

        if (password == null) {
            password = serverInfo3.getExtras().get("SMB_PASSWORD_KEY");
        }

        if (username == null) {
            username = "";
        }

        if (password == null) {
            password = "";
        }

        String logonType = serverInfo3.getExtras().get("SFTP_LOGON_TYPE");

        // The key path is read only when the logon type equals SFTP_LOGON_TYPE_KEY, and it is the
        // empty string otherwise.
        if (logonType != null && logonType.equals("SFTP_LOGON_TYPE_KEY")) {
            keyPath = serverInfo3.getExtras().get("SFTP_KEY_PATH");
        } else {
            keyPath = "";
        }

        String passive = serverInfo3.getExtras().get("FTP_PASSIVE_MODE");

        // Passive mode defaults to on, so a null, "true", "yes" or unknown value all enable it.
        if (passive == null || (!passive.equalsIgnoreCase("false")
                && !passive.equalsIgnoreCase("no"))) {
            passiveMode = true;
        } else {
            passiveMode = false;
        }

        // If saved in the path part, choose it.
        String path = serverInfo3.getExtras().get("PATH");
        // A saved PATH wins over any path that follows the host name in HOST.
        if (!Utils.isNullOrEmpty(path)) {
            rootPath = path;
        }

        host = serverInfo3.getExtras().get("HOST");
        if (host == null) {
            host = "";
        }
        if (host.contains("://")) {
            int idx = host.indexOf("://");
            if (host.length() > 3) {
                host = host.substring(idx + 3);
            }
        }

        // Splits at the first slash, so "example.com/pub" gives host "example.com" and "/pub". The
        // path is used only if PATH was empty. A slash at index 0 is not split, because the offset
        // must be above zero.
        int offset = host.indexOf('/');
        if (offset > 0) {
            // This local variable shadows the field, which is why the field is written through
            // this.host.
            String host = this.host.substring(0, offset);
            String s = this.host.substring(offset);
            if (rootPath == null || rootPath.isEmpty()) {
                rootPath = s;
            }
            this.host = host;
        }

        // With no host, construction stops here, so the port, protocol, charset and TLS settings
        // below keep their initial values.
        if (host == null || host.isEmpty()) {
            Utils.logDebug("Failed to parse host : " + serverInfo3.getExtras().get("HOST"));
            return;
        }

        if (rootPath == null || rootPath.isEmpty()) {
            rootPath = "";
        }


        // Adds a trailing slash, so "/pub" becomes "/pub/", while an empty root path stays empty.
        if (!rootPath.equals("") && !rootPath.endsWith("/")) {
            rootPath = rootPath + "/";
        }

        // A port string that is not a number is ignored, and the port stays 0.
        String portStr = serverInfo3.getExtras().get("SMB_SERVER_PORT");
        if(portStr != null) {
            try{
                port = Integer.valueOf(portStr);
            } catch (Exception e) {

            }
        }
        protocol = serverInfo3.getExtras().get("FTP_PROTOCOL");
        if (protocol == null || protocol.isEmpty()) {
            protocol = "FTP_PROTOCOL_PLAIN";
        }

        // The SFTP server type forces the SFTP protocol whatever FTP_PROTOCOL says.
        if (server.getProtocol() == StorageProtocol.ProtocolTypeSFTP) {
            protocol = "FTP_PROTOCOL_SFTP";
        }

        charset = serverInfo3.getExtras().get("SERVER_CHARSET");
        if (charset == null || charset.isEmpty()) {
            charset = "UTF-8";
        }

        String tlsver = serverInfo3.getExtras().get("SETTING_FTP_TLS_VER");
        // TLS 1.3 is used only for an exact match of this setting, and any other value gives 1.2.
        if (tlsver != null && tlsver.equals("SETTING_FTP_TLS_VER_1_3")) {
            tlsVersion = 13;
        } else {
            tlsVersion = 12;
        }
    }

    /**
     * Deletes depth-first. It lists the folder without symlink resolution, deletes each file or
     * recurses into each subfolder, removes each child's local cached copy, and deletes the folder
     * itself last. listDirectory clears the cancelled flag and returns an empty Result2 when it
     * sees cancellation. A successful result with no value is read as that case, and the flag is
     * set again so the callers stop too.
     */
    private void deleteRecursively(Metadata metadata) throws Exception {
        if (isCancelled()) {
            return;
        }

        // This Kit is separate from the one deleteFiles built.
        Kit kit = createKit();
        Result2<List<Metadata>> files = this.listDirectory(metadata, false);
        if (files != null && files.success && files.value == null) {
            setCancelled(true);
            return;
        }
        if (files != null && files.value != null) {
            for(int i = 0; i < files.value.size(); i++) {
                Metadata item = files.value.get(i);

                // Skipping "." and ".." keeps the recursion from descending into the folder itself
                // or its parent.
                if (Utils.isNullOrEmpty(item.getName()) || item.getName().equals(".") || item.getName().equals("..")) {
                    continue;
                }

                // Breaking out still falls through to the deleteFolder call at the end of this
                // method.
                if (isCancelled()) {
                    break;
                }

                if (item.isFolder()) {
                    deleteRecursively(item);
                } else {
                    // A failed file delete throws, and the exception ends the whole deleteFiles
                    // batch through its catch.
                    boolean success = kit.deleteFile(item.getPath());
                    if (!success) {
                        throw new Exception("Failed to delete");
                    }
                }

                // Delete cached files.
                try {
                    // Failures while removing the local cached copy are only logged, so they never
                    // stop the remote delete.
                    Metadata lm = MetadataHelper.getLocalMetadata(getContext(), item, this.getServerInfo(),  false);
                    new File(lm.getPath()).delete();
                } catch (Exception e) {
                    Utils.logThrowable(e);
                }
            }
        }

        kit.deleteFolder(metadata.getPath());
    }

    /**
     * JPEG files first try the EXIF thumbnail found in at most the first 300 KB, and cache its raw
     * bytes at the thumbnail path. Otherwise, images up to 50 MB fall back to the base class's
     * getThumbnail2. Null is returned when neither works, and getThumbnail2 turns that into a
     * failure.
     */
    private Result2<Bitmap> getImageThumbnail(Metadata metadata) {
        Result2<Bitmap> result = null;
        try {
            Metadata lm = MetadataHelper.getThumbnailMetadata(getContext(), metadata, this.serverInfo);
            ByteArrayInputStream bais = null;

            try {
                // Try to extract the thumbnail embedded in JPEG files.
                boolean isJpeg = Utils.isJpeg(metadata.getName());

                if (isJpeg) {
                    try {
                        // The read is capped at 300 * 1024 = 307200 bytes. A 2 MB file reads
                        // 307200 bytes, and a 100 KB file is read whole.
                        long fileSize = metadata.getFileSize() < 300 * 1024 ? metadata.getFileSize() : 300 * 1024;
                        FileCacheLoader loader = FileCacheLoader.getInstance(getContext(), serverInfo, metadata);
                        byte[] buf = loader.read((int)fileSize, 0, true);
                        if (buf != null && buf.length > 0) {
                            bais = new ByteArrayInputStream(buf);
                            ExifThumbnailDirectory info = ImageMetadataReader.readMetadata(bais).getFirstDirectoryOfType(ExifThumbnailDirectory.class);
                            if (info != null && info.hasThumbnailData()) {
                                byte[] bytes = info.getThumbnailData();
                                // The embedded bytes are decoded first so that only data that
                                // forms a bitmap gets written to the cache.
                                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                if (bitmap != null) {
                                    File output = new File(lm.getPath());
                                    FileUtils.writeByteArrayToFile(output, bytes);
                                    result = new Result2<Bitmap>(true, bitmap);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Utils.logThrowable(e);
                    } finally {
                        if (bais != null) {
                            try {
                                bais.close();
                            } catch (IOException e) {}
                        }
                    }
                }

                if (result == null) {
                    // The limit is 50 * 1024 * 1024 = 52428800 bytes. super is called, not this
                    // class's override, so the call cannot come back into getImageThumbnail.
                    if (metadata.getFileSize() <= 50 * 1024 * 1024) {
                        result = super.getThumbnail2(metadata);
                    }
                }
            } catch (Exception e) {
                Utils.logDebug("Failed to getImageThumbnail, ignored: " + metadata.getName());
            }
        } catch (Exception e) {
            Utils.logDebug("Failed to getImageThumbnail, ignored: " + metadata.getName());
        }

        return result;
    }

    /**
     * Maps the protocol string to a default port and a native protocol code: plain 21/1, explicit
     * TLS 21/2, implicit TLS 990/3, SFTP 22/4, explicit TLS if available 21/6. Any other string
     * leaves Config's own defaults. Every call makes a new Kit and stores it in the kit field.
     */
    private Kit createKit() {
        if (serverInfo3 == null) {
            return null;
        }

        Config config = new Config();

        if (protocol.equals("FTP_PROTOCOL_PLAIN")) {
            config.port = 21;
            config.protocol = 1;
        } else if (protocol.equals("FTP_PROTOCOL_REQUIRE_EXPLICIT_TLS")) {
            config.port = 21;
            config.protocol = 2;
        } else if (protocol.equals("FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS")) {
            config.port = 990;
            config.protocol = 3;
        } else if (protocol.equals("FTP_PROTOCOL_SFTP")) {
            config.port = 22;
            config.protocol = 4;
        } else if (protocol.equals("FTP_PROTOCOL_EXPLICIT_TLS_IF_AVAIL")) {
            config.port = 21;
            config.protocol = 6;
        }

        String portStr = getServerInfo().getExtras().get("SMB_SERVER_PORT");
        // A configured port overrides the protocol's default one.
        if(portStr != null) {
            try{
                // For example, SFTP with "2222" connects to port 2222 instead of 22, while a value
                // that is not a number keeps the protocol default.
                config.port = Integer.valueOf(portStr);
            } catch (Exception e) {

            }
        }

        config.usePassiveMode = passiveMode;
        config.serverCharset = charset;
        config.rootPath = rootPath;
        config.username = username;
        config.password = password;
        config.host = host;
        config.keyPath = keyPath;
        config.tlsver = tlsVersion;

        kit = new Kit(config);

        return kit;
    }

    /**
     * Reads at most the first 300 KB and parses the tags with TagLib. Embedded artwork is decoded,
     * cached at the thumbnail path and returned. Without artwork, the default music icon is
     * returned and an empty file is created at the thumbnail path. An empty read returns null.
     */
    private Result2<Bitmap> getMusicThumbnail(Metadata metadata) {
        Result2<Bitmap> result = null;
        try {
            Metadata lm = MetadataHelper.getThumbnailMetadata(getContext(), metadata, serverInfo);

            long fileSize = metadata.getFileSize() < 300 * 1024 ? metadata.getFileSize() : 300 * 1024;

            FileCacheLoader loader = FileCacheLoader.getInstance(getContext(), serverInfo, metadata);

            byte[] buf = loader.read((int)fileSize, 0, true);

            if (buf != null && buf.length > 0) {
                TagLib tagLib = new TagLib();
                TagObject tagObject = tagLib.parseTags(buf, metadata.getName());

                if (tagObject.artworkData != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(tagObject.artworkData, 0, tagObject.artworkData.length);
                    if (bitmap != null) {
                        try {
                            File output = new File(lm.getPath());
                            // A failed cache write is only logged, and the decoded artwork is
                            // still returned.
                            FileUtils.writeByteArrayToFile(output, tagObject.artworkData);
                        } catch (IOException e) {
                            Utils.logThrowable(e);
                        }
                        result = new Result2<Bitmap>(true, bitmap);
                    }
                } else {
                    Bitmap bitmap = BitmapFactory.decodeResource(this.context.getResources(), ViewIds.defaultMusicThumbnail);
                    result = new Result2<Bitmap>(true, bitmap);

                    new File(lm.getPath()).createNewFile();
                }
            }
        } catch (Exception e) {
            Utils.logDebug("Failed to getMusicThumbnail, ignored: " + metadata.getName());
        }

        return result;
    }

    /**
     * Starts local serving for the file, gets an HTTP URL for it from getHttpUrl, and lets
     * ThumbnailGenerator write a frame to the thumbnail path. ThumbnailLoader then decodes that
     * file at the thumbnail size and saves the bitmap back over the same path. When no bitmap
     * results, an empty file is left at the path and a failure is returned.
     */
    private Result2<Bitmap> getVideoThumbnail(Metadata metadata) {
        // Starting from a failure result means that a failed getHttpUrl returns failure rather
        // than null.
        Result2<Bitmap> result = new Result2<Bitmap>(false, null);

        try {
            Metadata lm = MetadataHelper.getThumbnailMetadata(getContext(), metadata, serverInfo);

            ServerControl.startServing(getContext(), serverInfo, metadata);

            Result2<String> rs = getHttpUrl(metadata);
            if (rs != null && rs.success) {
                FileHelper.createParentDirs(lm.getPath());

                // The return value is handed on unchanged as ThumbnailLoader's fourth argument.
                int duration = ThumbnailGenerator.generate(rs.value, lm.getPath());

                Bitmap thumb = null;
                if (new File(lm.getPath()).exists()) {
                    try {
                        int thumbnailSize = AppHelper.getThumbnailSize();
                        thumb = new ThumbnailLoader(lm.getPath(), thumbnailSize, thumbnailSize, duration).decode();
                        if (thumb != null) {
                            ThumbnailLoader.saveBitmap(thumb, lm.getPath());
                            result = new Result2<Bitmap>(true, thumb);
                        }
                    } catch (OutOfMemoryError e) {

                    }
                }

                if (thumb == null) {
                    new File(lm.getPath()).createNewFile();
                    result = new Result2<Bitmap>(false);
                }
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        } finally {
            // The finally block stops serving even when thumbnail generation throws.
            ServerControl.stopServing();
        }

        return result;
    }

    /**
     * Builds child Metadata for one directory with a fresh Kit. Entries the native layer did not
     * parse are run through Commons Net parsers, and "." and ".." are dropped. Symlinks are
     * resolved only when resolveSymlink is true. An exception whose message contains "Login
     * Denied" gives code 3, and any other exception gives 1002.
     */
    public Result2<List<Metadata>> listDirectory(Metadata directory, boolean resolveSymlink) {
        try
        {
            List<Metadata> result = new ArrayList<Metadata>();

            Kit kit = createKit();

            String path2 = directory.getPath();

            // A folder path such as "/pub" is sent as "/pub/", and an empty root path is sent as
            // it is.
            if (directory.isFolder() && !path2.equals("") && !path2.endsWith("/")) {
                path2 = path2 + "/";
            }

            FileMeta[] files = kit.contentsOfDirectory(path2);

            //check pinned server
            if (this.serverInfo.isPinned() && files.length > 0) {
                String workingPath = files[0].pwd; //get working path the first time list directory for this server.
                // getRoot sets the pinned flag, so only the first listing after it rewrites the
                // directory's path to the working directory the server reports. An empty root path
                // can become absolute this way.
                if (!Utils.isNullOrEmpty(workingPath) && !directory.getPath().equals(workingPath)) {
                    directory.setRawPath(workingPath);
                }

                // Clearing the flag here limits the rewrite to that first listing.
                serverInfo.setPinned(false);
            }

            for (FileMeta file : files) {

                // On cancellation the flag is cleared and an empty Result2 replaces the entries
                // built so far, which is the shape deleteRecursively checks for.
                if (isCancelled()) {
                    setCancelled(false);
                    return new Result2<>();
                }

                if (file.rawString == null && file.name == null) {
                    Utils.logErrorMessage("Corrupt data, rawString and name both are null");
                    continue;
                }

                //platform layer may not analyze it for us in somecase, parse it here otherwise.
                if (file.name == null || Utils.isNullOrEmpty(file.name)) {
                    // CompositeFileEntryParser tries these in order until one parses the line,
                    // with MLSx first and the Unix parser in both leading-space modes. A new
                    // composite is built for each entry, so the parser that matched one line is
                    // not remembered for the next.
                    FTPFileEntryParser[] parsers = new FTPFileEntryParser[] {
                            new MLSxEntryParser(),
                            new UnixFTPEntryParser(null, true),
                            new UnixFTPEntryParser(null, false),
                            new NTFTPEntryParser(),
                            new MacOsPeterFTPEntryParser(null),
                            new VMSVersioningFTPEntryParser(null),
                            new OS2FTPEntryParser(null),
                            new MVSFTPEntryParser(),
                            new NetwareFTPEntryParser(null) };

                    try {
                        CompositeFileEntryParser parser = new CompositeFileEntryParser(parsers);
                        // If no parser matches, ff is null, and the resulting exception lands in
                        // the catch below, which skips the entry.
                        FTPFile ff = parser.parseFTPEntry(file.rawString);
                        file.name = ff.getName();
                        if (ff.isSymbolicLink()) {
                            file.symLink = ff.getLink();
                        }
                        if (ff.isDirectory()) {
                            file.isDirectory = true;
                        } else {
                            file.isDirectory = false;
                            // Size is taken only for non-directories.
                            file.fileSize = ff.getSize();
                        }

                        file.modificationTime = ff.getTimestamp().getTimeInMillis();
                    } catch (Exception e) {
                        Utils.logDebug("Parse FTP result failed, ignored this item, rawstring:\n" + file.rawString + "\n");
                        continue;
                    }
                }

                if (isSkippableEntry(file)) {
                    continue;
                }

                Metadata item = new Metadata();
                item.setServerId(this.getServerInfo().getId());
                item.setProtocolType(serverInfo.getProtocol());

                String fileName = file.name;
                // Joins with exactly one slash, so "/pub/" or "/pub" plus "a.txt" both give
                // "/pub/a.txt".
                if(directory.getPath().endsWith("/")) {
                    item.setRawPath(directory.getPath()+fileName);
                } else {
                    item.setRawPath(directory.getPath()+"/"+fileName);
                }

                // The server's working directory is stored as the share URL, and resolveSymlink
                // uses it as the base for relative link targets.
                item.setShareUrl(file.pwd);

                try {
                    if(file.isDirectory) {
                        item.setFolder(true);
                        // Drops one trailing slash from folder names, so "docs/" becomes "docs".
                        if (fileName.endsWith("/")) {
                            item.setName(fileName.substring(0, fileName.length()-1));
                        } else {
                            item.setName(fileName);
                        }
                    } else {
                        item.setFolder(false);
                        item.setName(fileName);
                        item.setFileSize(file.fileSize);
                    }

                    item.setParent(directory);

                    String link = file.symLink;
                    // The thumbnail URL field carries the link target into resolveSymlink.
                    // Resolution only happens when listFiles() asks for it, and resolveSymlink's own
                    // listing turns it off.
                    if (link != null && resolveSymlink) {
                        item.setThumbnailUrl(link);

                        // resolveSymlink also rewrites item's path to the link target. The entry
                        // keeps the link's name but points at the target, and only the folder flag
                        // and size are copied from it.
                        Metadata metadata = resolveSymlink(item);
                        if (metadata != null) {
                            item.setFolder(metadata.isFolder());
                            item.setFileSize(metadata.getFileSize());
                        }
                    }

                    item.setModifiedTime((long) file.modificationTime);
                    item.setHidden(file.isHidden);

                    result.add(item);
                } catch (Exception e) {
                    Utils.logThrowable(e);
                }
            }

            return new Result2<List<Metadata>>(result);
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("Login Denied")) {
                return new Result2<List<Metadata>>(false, new ProviderException(e.getLocalizedMessage(), 3));
            } else {
                return new Result2<List<Metadata>>(false, new ProviderException(e.getLocalizedMessage(), 1002));
            }
        }
    }

    /**
     * Reads the link target from the thumbnail URL field. A relative target is resolved against
     * the share URL: "." is skipped, ".." applies getParentPath, and any other segment is added
     * with joinPath. For "../data/x" that means one getParentPath, then joinPath with "data" and
     * with "x". The target's parent is then listed, from metadataCache when present, and the entry
     * with the same file name is returned. The symlink item itself is returned when nothing
     * matches.
     */
    public Metadata resolveSymlink(Metadata symlink) {
        try {
            String link = symlink.getThumbnailUrl();
            if (Utils.isNullOrEmpty(link)) {
                return symlink;
            }

            if (!link.startsWith("/")) {
                String p = symlink.getShareUrl();

                String[] segs = link.split("/");
                for(String seg: segs) {
                    if (seg.equals(".")) {
                        continue;
                    }

                    if (seg.equals("..")) {
                        p = Utils.getParentPath(p);
                    } else {
                        p = Utils.joinPath(p, seg);
                    }
                }

                link = p;
            }

            // The passed item's path is changed before the lookup, so even an unmatched link comes
            // back pointing at the target path.
            symlink.setRawPath(link);

            String path = Utils.getParentPath(link);
            String fileName = Utils.getFileName(link);

            List<Metadata> files = metadataCache.get(path);
            if (files == null) {
                Metadata metadata = new Metadata();
                metadata.setFolder(true);
                metadata.setRawPath(path);
                // The listing runs without symlink resolution, so a link inside the target
                // directory does not start another resolution.
                Result2<List<Metadata>> rs = this.listDirectory(metadata, false);
                // Failed listings are not cached, so the next link into that directory lists it
                // again.
                if (rs.success && rs.value != null) {
                    files = rs.value;
                    metadataCache.put(path, files);
                }
            }

            if (files != null) {
                for(Metadata f : files) {
                    // The first name match wins, and the target's own Metadata is returned instead
                    // of the link's.
                    if (f.getName().equals(fileName)) {
                        return f;
                    }
                }
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        }

        return symlink;
    }

    /**
     * Progress callback that never asks the transfer to stop. createFile uses it.
     */
    private static boolean alwaysContinue(long soFar, long total) {
        return true;
    }

    /**
     * Joins a directory path and a child name, adding "/" unless the path is empty or already ends
     * with one.
     */
    private static String childPath(String dir, String name) {
        if (Utils.isNullOrEmpty(dir) || dir.endsWith("/")) {
            return dir + name;
        }
        return dir + "/" + name;
    }

    /**
     * Returns false only once the operation is cancelled, which tells the download to stop. A null
     * listener still lets it continue.
     */
    private boolean notifyProgress(ProgressListener2 listener, long soFar, long total) {
        if (isCancelled()) {
            return false;
        }

        if (listener != null) {
            listener.onProgressUpdate(soFar, total);
            return true;
        } else {
            return true;
        }
    }

    /**
     * Copies the buffer's remaining bytes into a new array and returns the listener's answer on
     * whether to go on. A cancelled operation or a null buffer sends onData(null) and returns
     * false. Any exception also returns false.
     */
    private boolean handleDataChunk(FileClient.DataListener listener, ByteBuffer buf, long chunkNum, long chunkSize) {
        try {
            if (isCancelled() || buf == null) {
                listener.onData(null);
            } else {
                int rem = buf.remaining();
                if (rem < 0) {
                    return true;
                }

                byte[] byteArray = new byte[rem];
                // get moves the buffer's position forward by rem bytes, so the buffer is left with
                // nothing remaining.
                buf.get(byteArray, 0, rem);
                return listener.onData(byteArray);
            }
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * Continue check for resumeDownload, which turns false as soon as the operation is cancelled.
     */
    private boolean shouldContinue(long soFar, long total) {
        return  !this.isCancelled();
    }

    /**
     * Follows the same rule as notifyProgress, for uploads.
     */
    private boolean notifyUploadProgress(ProgressListener2 listener, long soFar, long total) {
        if (isCancelled()) {
            return false;
        }

        if (listener != null) {
            listener.onProgressUpdate(soFar, total);
            return true;
        } else {
            return true;
        }
    }

    /**
     * Nameless, ".", ".." and null entries are all skipped.
     */
    private boolean isSkippableEntry(FileMeta file) {
        if (file == null) {
            return true;
        }

        String fileName = file.name;
        if (Utils.isNullOrEmpty(fileName)) {
            return true;
        }

        return fileName.equals(".") || fileName.equals("..");
    }

    @Override
    public Result2<Metadata> getRoot() {
        // The pinned flag is set before the name check, so the next listDirectory adopts the
        // server's working directory as this root's path.
        this.serverInfo.setPinned(true);
        Metadata rootObj = new Metadata();

        // With no server name, a placeholder root named "Bad Connection" is returned instead of
        // the real one.
        if (this.serverInfo.getName() == null) {
            rootObj.setName("Bad Connection");
            rootObj.setRawPath("BadConnection");
            rootObj.setFolder(true);
            return new Result2<>(rootObj);
        }

        rootObj.setName(this.serverInfo.getName());
        // The root path may be empty, and the first listing after getRoot then replaces it with
        // the working directory.
        rootObj.setRawPath(this.rootPath);
        rootObj.setFolder(true);

        // Set files source.
        rootObj.setProtocolType(this.serverInfo.getProtocol());
        if (this.getServerInfo() != null) {
            rootObj.setServerId(this.getServerInfo().getId());
        }

        return new Result2<>(rootObj);
    }

    @Override
    public Result2<List<Metadata>> listFiles(Metadata directory) {
        // Listings asked for from outside always resolve symlinks, and the internal listings pass
        // false.
        return listDirectory(directory, true);
    }

    @Override
    public boolean resumeDownload(Metadata item, long offset, FileClient.DataListener listener) {
        try {
            if (listener != null) {
                if (offset < item.getFileSize()) {
                    Kit kit = createKit();
                    long length = item.getFileSize() - offset;
                    return kit.downloadData(item.getPath(), offset, length,
                            (buf, soFar, total) -> handleDataChunk(listener, buf, soFar, total),
                            (soFar, total) -> shouldContinue(soFar, total));
                }
            }
        } catch (Exception e) {

        }

        return false;
    }

    @Override
    public Result2<Bitmap> getThumbnail2(Metadata metadata) {
        Result2<Bitmap> result = null;

        if (Utils.isImage(metadata.getName())) {
            result = getImageThumbnail(metadata);
        } else if (Utils.isAudio(metadata.getName())) {
            result = getMusicThumbnail(metadata);
        } else if (Utils.isVideo(metadata.getName())) {
            result = getVideoThumbnail(metadata);
        }

        if (result == null) {
            result = new Result2<>(false);
        }

        return result;
    }

    @Override
    public Result2<Metadata> upload(Metadata local, Metadata remoteDirectory, ProgressListener2 listener) {
        try {
            Kit kit = createKit();
            String remotePath = childPath(remoteDirectory.getPath(), local.getName());
            kit.uploadFromLocal(remotePath, local.getPath(), (soFar, total) -> notifyUploadProgress(listener, soFar, total));

            if (!this.isCancelled()) {
                try {
                    File file = new File(local.getPath()); // Local file
                    kit.updateTimestamp(remotePath, file.lastModified() / 1000, file.lastModified() / 1000);
                } catch (Exception ex) {}
            }

            Metadata item = remoteDirectory.clone();
            item.setName(local.getName());
            item.setRawPath(remotePath);
            item.setParent(remoteDirectory);
            item.setFolder(false);
            return new Result2<>(true, item);
        } catch (Exception e) {
            Utils.logThrowable(e);
            return new Result2<>(false, new ProviderException(e.getLocalizedMessage(), 1002));
        }
    }

    @Override
    public Result2<String> getShareUrl(Metadata metadata) {
        try {
            String ip = AppHelper.getLocalIpAddress(this.getContext());

            StringBuffer builder = new StringBuffer()
                    .append("http://")
                    .append(ip)
                    .append(":")
                    .append(AppHelper.getPrimaryPort(getContext()))
                    .append("/")
                    .append(Uri.encode(metadata.getName()));

            return new Result2<>(true, builder.toString());
        } catch (Exception e) {
            Utils.logThrowable(e);
            return new Result2<>(false, e);
        }
    }

    @Override
    public Result2<Void> createFile(Metadata metadata, String fileName) {
        try {
            Kit kit = createKit();
            kit.uploadFromLocal(childPath(metadata.getPath(), fileName), "", (soFar, total) -> alwaysContinue(soFar, total));
            return new Result2<>();
        } catch (Exception e) {
            Utils.logThrowable(e);
            return new Result2<>(false, new ProviderException(e.getLocalizedMessage(), 1002));
        }
    }

    @Override
    public Result2<Void> deleteFiles(List<Metadata> files) {

        try {
            Kit kit = createKit();

            for (Metadata item : files) {
                if (isCancelled()) {
                    break;
                }

                if (item.getPath() == null || item.getPath().equals("")) {
                    continue;
                }

                if (item.isFolder()) {
                    deleteRecursively(item);

                    // Delete cached files.
                    try {
                        Metadata lm = MetadataHelper.getLocalMetadata(getContext(), item, this.getServerInfo(),  false);
                        new File(lm.getPath()).delete();
                    } catch (Exception e) {
                        Utils.logThrowable(e);
                    }
                } else {
                    if (!kit.deleteFile(item.getPath())) {
                        throw new Exception("Failed to delete");
                    }

                    // Delete cached files.
                    try {
                        Metadata lm = MetadataHelper.getLocalMetadata(getContext(), item, this.getServerInfo(),  false);
                        new File(lm.getPath()).delete();
                    } catch (Exception e) {
                        Utils.logThrowable(e);
                    }
                }
            }

            return new Result2<>(true);
        } catch (Exception e) {
            Utils.logThrowable(e);
            return new Result2<>(false, e);
        }
    }

    /**
     * InputStream that reads by position through FileCacheLoader and keeps its own offset. close
     * does nothing, and skip only moves the offset.
     */
    class RangeInputStream extends InputStream {
        private long offset = 0;
        ServerInfo serverInfo;
        Metadata metadata;
        FileCacheLoader reader;

        public RangeInputStream(ServerInfo serverInfo, Metadata metadata) {
            this.serverInfo = serverInfo;
            this.metadata = metadata;
            this.reader = FileCacheLoader.getInstance(getContext(), serverInfo, metadata);
        }

        @Override
        public int available() throws IOException {
            // The answer is capped at 64 KB. With a 200000-byte file at offset 0 it returns 65536,
            // and with 50000 bytes left it returns 50000.
            long rem = metadata.getFileSize() - offset;
            if (rem > 64 * 1024) {
                return 64 * 1024;
            }

            return (int)rem;
        }

        @Override
        public void close() throws IOException {
        }

        @Override
        public int read(byte[] buffer, int offset, int byteCount) throws IOException {
            if (buffer == null) {
                throw new NullPointerException();
            }

            if (offset < 0 || byteCount < 0 || byteCount > buffer.length - offset) {
                throw new IndexOutOfBoundsException();
            }

            if (byteCount == 0) {
                return 0;
            }

            try {
                // End of file is judged only against the size recorded in the metadata.
                if (this.offset >= metadata.getFileSize()) { // EOF
                    return -1;
                }

                byte[] result = reader.read(byteCount, this.offset, isRecursive());
                if (result == null || result.length == 0) {
                    return -1;
                }

                int chunk = result.length;

                for (int i = 0; i < result.length && i <= byteCount; i++) {
                    buffer[offset + i] = result[i];
                }

                if (chunk > 0) {
                    this.offset += chunk;
                }

                return chunk;
            } catch (Exception e) {
                Utils.logThrowable(e);
            }

            return -1;
        }

        @Override
        public long skip(long byteCount) throws IOException {
            // No bytes are read and no range is checked, so the requested count is always reported
            // as skipped.
            this.close();
            this.offset += byteCount;
            return byteCount;
        }

        @Override
        public int read() throws IOException {
            byte[] bytes = new byte[1];
            if (this.read(bytes, 0, 1) < 0) {
                return -1;
            }
            // Masking keeps a 0xFF byte as 255 rather than -1, which would look like end of
            // stream.
            return bytes[0] & 0xFF;
        }
        @Override
        public int read(byte[] buffer) throws IOException {
            // InputStream's version calls read(buffer, 0, buffer.length), which reaches the
            // override above.
            return super.read(buffer);
        }
    }

    @Override
    public InputStream openStream2(Metadata metadata) throws IOException {
        // The cancelled flag is cleared before a new stream is handed out.
        setCancelled(false);
        RangeInputStream rangeInputStream = new RangeInputStream(this.serverInfo, metadata);
        return rangeInputStream;
    }

    @Override
    public Result2<Metadata> createFolder(Metadata parent, String folderName) {
        Metadata result = parent.clone();
        try {
            String path = childPath(parent.getPath(), folderName) + "/";
            result.setParent(parent);
            result.setRawPath(path);
            result.setName(folderName);

            Kit kit = createKit();
            kit.createFolder(path);
        } catch (Exception e) {
            return new Result2<Metadata>(false, new ProviderException(e.getLocalizedMessage(), 1020));
        }

        return new Result2<Metadata>(true, result);
    }

    @Override
    public Result2<Void> move(List<Metadata> files, Metadata dest) {
        try {
            Kit kit = createKit();

            for (Metadata item : files) {
                String path = item.getPath();
                String fileName = item.getName();

                String newPath = childPath(dest.getPath(), fileName);
                if (item.isFolder()) {
                    newPath += "/";
                }

                if (!kit.renamePath(path, newPath)) {
                    return new Result2<>(false);
                }
            }

            return new Result2<>(true);
        } catch (Exception e) {
            Utils.logThrowable(e);
            return new Result2<>(false, e);
        }
    }

    @Override
    public Result2<Void> download(Metadata metadata, Metadata lm, ProgressListener2 listener) {
        try {
            Kit kit = createKit();
            // A cancelled or failed transfer returns false, and its partial local file is removed.
            if (!kit.downloadToLocal(metadata.getPath(), lm.getPath(), metadata.getFileSize(), (soFar, total) -> notifyProgress(listener, soFar, total))) {
                new File(lm.getPath()).delete();
                return new Result2<>(false);
            }

            // Unless cancelled, the server's modification time is copied onto the local file, but
            // only when it is above zero.
            if (!this.isCancelled()) {
                try {
                    File file = new File(lm.getPath());
                    if (file.exists()) {
                        long timestamp = metadata.getModifiedTime();
                        if (timestamp > 0) {
                            file.setLastModified(timestamp);
                        }
                    }
                } catch (Exception ignored) {}
            }

            return new Result2<>();
        } catch (Exception e) {
            Utils.logThrowable(e);
            return new Result2<>(false, new ProviderException(e.getLocalizedMessage(), 1002));
        }
    }

    @Override
    public Result2<Void> rename(Metadata file, String newName) {
        try {
            Kit kit = createKit();
            String path = childPath(file.getParent().getPath(), newName);
            if (file.isFolder()) {
                path += "/";
            }

            if (kit.renamePath(file.getPath(), path)) {
                return new Result2<>(true);
            }

            return new Result2<>(false);
        } catch (Exception e) {
            Utils.logThrowable(e);
            return new Result2<>(false, e);
        }
    }
}
