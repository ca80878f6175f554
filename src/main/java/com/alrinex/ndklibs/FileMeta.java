package com.alrinex.ndklibs;

/**
 * One directory entry, as returned by Kit.contentsOfDirectory and the search calls. Times are
 * doubles, not Date objects.
 */
public class FileMeta {
    /** whether the file is a directory. */
    public boolean isDirectory; 
    /** Whether the current file is hidden. */
    public boolean isHidden; 
    /** Whether the current file is read-only. */
    public boolean isReadonly; 
    
    /** the full path of this file */
    public String path;   
    /** file name */
    public String name; 
    /** the file size. */
    public long fileSize; 
    /** the symlink name of fullpath*/
    public String symLink;
    /** the comment of the file. */
    public String comment;
    
    /** the file type. */
    public long type; 

    
    /** the creation time. */
    public double creationTime;
    /** the modification time. */
    public double modificationTime;
     
    /** fsid */
    public String fsid; 
    
    public String pwd;
    /** the custom thumbnail url. */
    public String thumblink;
    
    /** the raw string this entry was parsed from */
    public String rawString; 
    
    
    /**
     * Leaves out path, times, type, fsid and link fields. Keep it in step with new fields if they
     * matter in logs.
     */
    @Override
    public String toString() {
    	return "name=" + name
    	+ " isDirectory=" + isDirectory
    	+ " isHidden=" + isHidden 
    	+ " isReadonly=" + isReadonly
    	+ " comment=" + comment
    	+ " filesize=" + fileSize;
                    
    }

}
