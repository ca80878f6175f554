package com.alrinex.ndklibs;

/**
 * Returned by Kit.openFile and later passed to readData and closeFile. The pointer fields belong
 * to native code.
 */
public class FileHandle {
    /** file id in smb2  */
    public byte[] fid;
    /** tree id in smb2  */
    public long treeid = 0; 
    /** smb2fs pointer, cannot be modified */
    public long smb_pointer ;
    /** dfs smb2fs pointer, cannot be modified */
    public long dfs_smb_pointer;
    /** file size  */
    public long file_size = 0;
    /** pointer of native open file info */
    public long ftpkit_pointer;

}
