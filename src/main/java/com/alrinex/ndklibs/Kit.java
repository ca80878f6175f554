/*
 * Java side of a native library, where most methods are native calls for server discovery, file
 * and folder operations, transfers, search and cloud token handling. Static natives need no
 * instance, while instance natives are called on a Kit that holds a Config. A few static helpers
 * re-encode byte arrays between UTF-8 and other charsets in plain Java, sharing a chunked
 * read-and-encode loop.
 */
package com.alrinex.ndklibs;

import app.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Kit {
    
    private Config config;


    public Kit(Config cfg) {
        // A null argument is replaced by a fresh Config carrying its field defaults, so the field
        // starts out non-null.
        config = (cfg!=null)? cfg : new Config();
    }
    
    public Config getConfig() {
        return  config;
    }
    
    public static native String testMain();
    
    public static native void discoverAndCacheByNetbios();
    
    public static native Server[] discoverByMasterBrowser();
    
    public static native void clearNetbiosCache();
    
    public static native Server[] getNetbiosCache();
    
    
    public static native String lookupHostnameByNetbios(String ipAddr);
    
    
    
    public static native Object[] scanNativeImpl(String key);

    
    public static native void writeQrcodePng(String url, String name);
    
    /**
     * Decodes srcbyte as UTF-8 and re-encodes the text in destCharset through a 4096-char buffer,
     * so "é" (two UTF-8 bytes) becomes one byte in ISO-8859-1. For "UTF-8" it returns the same
     * array without copying. On any failure, such as an unknown or null charset name, it logs and
     * returns the input unchanged.
     */
    public static byte[] convertFromUTF8(byte[] srcbyte, String destCharset) {
        try {
            if("UTF-8".equals(destCharset))
                return srcbyte;
            ByteArrayInputStream _src = new ByteArrayInputStream(srcbyte);
            InputStreamReader sourceStream = new InputStreamReader(_src, "UTF-8");
            
            char buffer[] = new char[4*1024];
            
            try(ByteArrayOutputStream outStream = new ByteArrayOutputStream()) {
                // Closing the writer at the end of this inner try flushes its encoder, which has
                // to happen before toByteArray reads the buffer, or trailing bytes would be lost.
                try(Writer destinWriter = new OutputStreamWriter(outStream, destCharset)) {
                    int len = 0;
                    while ((len = sourceStream.read(buffer, 0, buffer.length)) != -1) {
                        destinWriter.write(buffer, 0, len);
                    }
                }
                return outStream.toByteArray();
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
            return srcbyte;
        }
    }
    
    /**
     * destCharset is used as the charset the input is decoded from, and the text is re-encoded as
     * UTF-8. If that throws, it decodes again and encodes to US-ASCII instead. If the retry also
     * throws, for example with an unknown charset name or null input, it logs and returns null, so
     * callers must handle null.
     */
    public static byte[] convertToUTF8(byte[] srcbyte, String destCharset) {
        InputStreamReader sourceStream;
        try {
            ByteArrayInputStream _src = new ByteArrayInputStream(srcbyte);
            sourceStream = new InputStreamReader(_src, destCharset);
            return convertBytes(sourceStream, StandardCharsets.UTF_8);
        } catch (Exception e1) {
            try {
                // A fresh reader is built because the first one may already have been partly
                // consumed.
                ByteArrayInputStream _src = new ByteArrayInputStream(srcbyte);
                sourceStream = new InputStreamReader(_src, destCharset);
                return convertBytes(sourceStream, StandardCharsets.US_ASCII);
            } catch (Exception e2) {
                Utils.logThrowable(e2);
                return null;
            }
        }
    }

    /**
     * Drains the reader in 4096-char chunks into an encoder for destCharset. OutputStreamWriter
     * replaces unmappable characters instead of throwing, so in the US-ASCII fallback non-ASCII
     * text turns into replacement bytes rather than failing.
     */
    private static byte[] convertBytes(InputStreamReader sourceStream, Charset destCharset) throws IOException {
        char buffer[] = new char[4*1024];
        try(ByteArrayOutputStream outStream = new ByteArrayOutputStream()) {
            // This uses the same close-to-flush ordering as convertFromUTF8, so the encoder is
            // emptied before the array is taken.
            try(Writer destinWriter = new OutputStreamWriter(outStream, destCharset)) {
                int len = 0;
                while ((len = sourceStream.read(buffer, 0, buffer.length)) != -1) {
                    destinWriter.write(buffer, 0, len);
                }
            }
            return outStream.toByteArray();
        }
    }

    public static String getLocalIPAddress() {
        return Utils.getLocalIpAddress();
    }

    public static void testNative() {
    }

    
    
    // MARK: API & FTP WRAPPER API
    
    public native String getHomePath() throws Exception;


    public native void closeFile(FileHandle handle);
    
    public native boolean deleteFolder(String fullpath) throws Exception;

    public native boolean deleteFile(String fullpath) throws Exception;
    
    public native boolean createFolder(String fullpath) throws Exception;

    public native String createFolder2(String baseDirPath, String folderName) throws Exception;
    
    public native boolean supportSmb2orLater();
    
    public native boolean updateTimestamp(String fullpath, double creationTime, double modificationTime) throws Exception;

    public native boolean renamePath(String fullpath, String newFileName) throws Exception;

    /**
     * @param localFullpath - should contain file extension while uploading to another cloud service
     */
    public native boolean uploadFile(String localFullpath, String uploadingFullpath, long totalSize, ProgressHandler progressHandler) throws Exception;
    
    /**
     * ProgressHandler receives the current and total counts, and returning false from it stops the
     * transfer.
     */
    public native boolean downloadToLocal(String downloadFullPath, String localDir, long fileSize, ProgressHandler progressHandler);
    public native boolean uploadFromLocal(String localFullpath, String uploadingFullpath, ProgressHandler progressHandler);
    

    public native FileHandle openFile(String fullPath);
    /**
     * readData takes a FileHandle obtained from openFile and delivers bytes through
     * DownloadDataHandler callbacks, each giving the data's offset in the file and its count.
     */
    public native boolean readData(FileHandle upload_openfile, long offset, long reserved, DownloadDataHandler readCallback) throws Exception;
    /** partial read */
    public native boolean downloadData(String fullPath, long offset, long reqSize, DownloadDataHandler readCallback, ProgressHandler progressHandler)throws Exception;
    /**
     * Unlike downloadData, this returns the requested range as an array instead of streaming it
     * through callbacks.
     */
    public native byte[] downloadRange(String fullPath, long offset, long reqSize);

    // MARK: API
    
    public native FileMeta[] contentsOfDirectory(String fullPath) throws Exception;

    public native boolean moveItemById(String itemId, String currentDirId, String targetDirId);
    
    public native boolean login();
    
    
    public native String loadStreamPlaylistForAliyun(String itemId, boolean preview)throws Exception;
    public native String loadStreamPlaylistForBaidu(String path, boolean preview) throws Exception;

    public native FileMeta[] searchForAliyun(String criteria) throws Exception;
    public native FileMeta[] searchForBaidu(String criteria, String baseDir) throws Exception;

    /* ****************
     * Aliyun functions
     * ****************
     */
    public static native boolean aliyunFetchTokenByCode(String code, Config config);
    /**
     * The static token calls receive the Config explicitly because they have no Kit instance to
     * read it from.
     */
    public static native boolean aliyunCheckTokenExpireAndRefresh(String refToken, String driveid, long expireTime, Config config);
    public static native String aliyunFetchUserName(String accToken);
    public static native String aliyunFetchDefaultDriveId(String accToken, String driveId, long vipType);

    public static native boolean convertToPPK(String pemFilePath, String ppkFilePath, String passphrase);
    
    /**
     * Always throws a checked Exception carrying the message and never returns normally.
     */
    public void throwErrorMessage(String message) throws Exception {
        throw new Exception(message);
    }

}
