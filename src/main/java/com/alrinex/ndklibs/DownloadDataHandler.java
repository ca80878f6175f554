package com.alrinex.ndklibs;

import java.nio.ByteBuffer;

/**
 * Receives each chunk that Kit.readData or Kit.downloadData delivers.
 */
public interface DownloadDataHandler {
    /**
     * @param data The data.
     * @param offset The offset of the data in the file.
     * @param count The size of the data
     */
    boolean handler(ByteBuffer data, long offset, long count);
}
