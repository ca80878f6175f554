package com.alrinex.ndklibs;

/**
 * Asked for upload bytes at each file offset in turn.
 */
public interface UploadDataProvider {
    
    /**
     * @return the data to be uploaded to the file */
    byte[] provide(long offset);


}
