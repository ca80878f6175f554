/*
 * One cache file that holds a contiguous byte range of the remote file, beginning at offset. write
 * appends to the file and grows length, so endOffset is where the next contiguous chunk must
 * begin. read maps an absolute offset to a position in the file, and drops the item if the file
 * size no longer matches length. delete2 removes the file and unregisters the item from
 * DiskDataCache.items.
 */
package app.cachemgr;

import android.content.Context;

import app.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;

// A cache item is a file
public class CacheItem {

	public long offset = 0;
	/**
	 * Kept in memory and checked against the real file size on every read.
	 */
	public long length = 0;
	public String path = null;
	public long lastReadTime = 0;
	public long lastWriteTime = 0;

	private Context ctx = null;
	
	public CacheItem(Context context, long off)
	{
		ctx = context;
		offset = off;
		
		String folder = DiskDataCache.getCacheFolder(context);
		File f = new File(folder);
		if (!f.exists())
		{
			try {
				f.mkdirs();
			}catch(Exception ex)
			{}
		}
		long ts = new Date().getTime();
		// The file name comes from the current millisecond time.
		String fname = "c" + ts;
		path = folder + "/" + fname;
		
		try {
			File nf = new File(path);
			nf.createNewFile();
		} catch (IOException e) {
			Utils.logThrowable(e);
		}
	}
	
	public boolean write(byte[] data)
	{
		if (path == null) return false;
		boolean ok = false;
		RandomAccessFile dg = null;
		try
		{
			// "rws" makes each write reach storage synchronously; seeking to the current length
			// turns the write into an append.
			dg = new RandomAccessFile(path, "rws");
			dg.seek(dg.length());
			dg.write(data);
			// length grows only after a successful write, so a failed write leaves endOffset
			// unchanged.
			length += data.length;
			ok = true;
		}catch(Exception ex)
		{
			Utils.logThrowable(ex);
		}
		finally
		{
			if (dg != null)
			{
				try {
					dg.close();
				} catch (Exception e) {}
				dg = null;
			}
			lastWriteTime = (new Date()).getTime();
		}
		
		return ok;
	}
	
	public void delete2()
	{
		if (path != null)
		{
			try
			{
				File f = new File(path);
				f.delete();
			}catch(Exception ex)
			{
				Utils.logThrowable(ex);
			}
			finally
			{
				// Reset in finally so the item reads as empty (endOffset 0, read null) even if
				// deleting the file threw.
				path = null;
				length = 0;
				offset = 0;
				DiskDataCache.getInstance(ctx).items.remove(this);
			}
		}
	}
	
	public long endOffset()
	{
		if (path == null) return 0;
		
		return offset + length;
	}
	
	public byte[] read(long off, int len)
	{
    	if (path == null) return null;
    	
    	RandomAccessFile dg = null;
    	byte[] bs = null;
    	try
    	{
    		long rl = new File(path).length();
    		// A size mismatch means the file changed outside the cache; the item is dropped and
    		// null is returned so the caller treats the request as a miss.
    		if (rl != length)
    		{
        		Utils.logDebug("[DEBUG]cache item corrupted, maybe the system clean up temp file.");
        		Utils.logDebug("[DEBUG]Path=" + path + " FileSize=" + rl + " cacheIdxLength=" + length);
    			delete2();
    			return null;
    		}
    		// With item offset 1000 and a request at 1500, reading starts at file position 500.
    		long off2 = off - offset;
    		dg = new RandomAccessFile(path, "r");
    		dg.seek(off2);
    		bs = new byte[len];
    		int readLen = dg.read(bs);
    		if (readLen == len)
    		{
    			
    		}else if (readLen < 0)
    		{
    			return null;
    		}else
    		{
    			// A short read near the end of the file returns only the bytes present; -1 means
    			// nothing lies past that position.
    			bs = Arrays.copyOf(bs, readLen);
    		}
    	}catch(Exception ex)
    	{
			Utils.logThrowable(ex);
			bs = null;
    	}finally
    	{
    		if (dg != null)
    		{
    			try {
					dg.close();
				} catch (Exception e) {}
    			dg = null;
    		}

			lastReadTime = (new Date()).getTime();
    	}

    	return bs;
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		this.delete2();
	}
}
