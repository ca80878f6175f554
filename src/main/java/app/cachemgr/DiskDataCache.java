/*
 * A process-wide file cache keyed only by absolute byte offset, holding a list of CacheItems that
 * each cover one contiguous range. write appends to an item that ends exactly at the given offset,
 * or starts a new item. read finds the item that contains the offset. Total size is capped at
 * maxSize (1 GiB) and each item at fileSizeLimit (256 MiB). A failed write, or a miss while the
 * cache is full, calls clearOldest, which frees about half the stored bytes from the front of the
 * list.
 */
package app.cachemgr;

import android.content.Context;

import app.prefs.StoragePaths;
import app.util.FileHelper;
import app.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

// This is a simple file-cache
public class DiskDataCache
{
	public ArrayList<CacheItem> items;
	/**
	 * 1073741824 still fits in an int, so the constant expression does not overflow.
	 */
	public long maxSize = 1 * 1024 * 1024 * 1024;
	public long fileSizeLimit = 256 * 1024 * 1024;
	/**
	 * Position just past the last chunk written; FileCacheLoader uses it to judge whether a miss
	 * lies near the running download.
	 */
	public long lastWriteEnd = -1;
	
	/**
	 * Set by a failed write so that the next read miss triggers eviction.
	 */
	private boolean writeError = false;
	private static DiskDataCache instance = null;
	
	private Context ctx = null;
	
	public DiskDataCache(Context context)
	{
		ctx = context;
		
		items = new ArrayList<CacheItem>();
		writeError = false;
		
		String folder = getCacheFolder(context);
		File f = new File(folder);
		try {
			if (!f.exists())
			{
				f.mkdirs();
			}
		}catch(Exception ex)
		{
			Utils.logThrowable(ex);
		}
	}
	
	public synchronized void clear()
	{
		try {
			writeError = false;
			items.clear();
			String folder = getCacheFolder(ctx);
			File f = new File(folder);
			FileHelper.delete(f);
			f.mkdirs();
		} catch (Exception e) {
			Utils.logThrowable(e);
		}
	}
	
	public void clearOldest()
	{
		try
		{
			Utils.logDebug("[DEBUG]Clear 1/2 oldest caches");
			
			// The comparator treats all items as equal, so the stable sort keeps insertion order.
			// Items are then taken from the front until the target is met: with items of 300, 200
			// and 100 MiB, clearLen is 300 MiB and only the first is removed.
			long clearLen = totalSize() / 2;
			
			Collections.sort(items, new Comparator<CacheItem>() {

				@Override
				public int compare(CacheItem arg0, CacheItem arg1) {
					return 0;
				}
				
			});
			ArrayList<CacheItem> clearItems = new ArrayList<CacheItem>();
			long clearTotalLen = 0;
			Iterator<CacheItem> it = items.iterator();
			while (it.hasNext())
			{
				CacheItem ci = it.next();
				if (clearTotalLen >= clearLen) break;
				
				clearItems.add(ci);
				clearTotalLen += ci.length;
			}
			items.removeAll(clearItems);
			
			for(CacheItem ci : clearItems)
			{
				ci.delete2();
			}
			
			
		}catch(Exception ex)
		{
			Utils.logThrowable(ex);
		}
	}

	public synchronized byte[] read(long offset, int length)
	{
		if (length <= 0) return null;
		try
		{
			CacheItem ci = findItem(offset);
			if (ci != null)
			{
				byte[] bs = ci.read(offset, length);
				// After a size mismatch the first read has already deleted the item, so the retry
				// also returns null.
				if (bs == null)
				{
					Utils.logDebug("[DEBUG] internal err, why cannot get from cache?");
					bs = ci.read(offset, length);
				}
				return bs;
			}else
			{
				// Eviction runs only on a miss, never on a hit.
				if (writeError || isFull())
				{
					Utils.logDebug("[DEBUG] Last write err or cache full, clear some oldest caches");
					this.clearOldest();
				}
			}
		}catch(Exception ex)
		{
			Utils.logThrowable(ex);
		}
		
		return null; 
	}
	
	public synchronized boolean write(long off, byte[] bs)
    {
    	//just write the end
    	try
    	{
    		CacheItem target = null;
    		for (CacheItem item : items)
    		{
    			// An item is extended only if it ends exactly at off and stays within 256 MiB; a
    			// chunk at 256 MiB after a full item [0, 256 MiB) starts a new item.
    			if (item.endOffset() == off) {
    				if(item.length + bs.length <= fileSizeLimit)
    				{
    					target = item;
    					break;
    				}
    			}
    		}
    		
    		if (target == null)
    		{
    			target = new CacheItem(ctx, off);
    			items.add(target);
    		}
    		
			boolean writeOk = target.write(bs);
			if (!writeOk)
			{
				this.clearOldest();
				// clearOldest may have deleted the target, so a fresh item is created for the
				// retry.
				if (!items.contains(target))
				{
					target = new CacheItem(ctx, off);
					items.add(target);
				}
				writeOk = target.write(bs);
			}
			this.writeError = !writeOk;
			this.lastWriteEnd = off + bs.length;
			// Returning false while full makes CacheFetchTask stop downloading even though this
			// chunk was stored.
			return writeOk && !isFull();
    	}catch(Exception ex)
    	{
			Utils.logThrowable(ex);
			return false;
    	}
    }
	
    public static DiskDataCache getInstance(Context context)
    {
        // The context passed on the first call is the one kept; contexts from later calls are
        // ignored.
        if (instance == null)
        {
            instance = new DiskDataCache(context);
        }
        return instance;
    }
    
	public static String getCacheFolder(Context context)
	{
		return StoragePaths.getTempPath(context) + "/DiskDataCacheFolder";
	}
    
    private CacheItem findItem(long offset)
    {
    	for(CacheItem ci : items)
    	{
    		// The end offset is exclusive, and empty items are skipped.
    		if (offset >= ci.offset && offset < ci.endOffset() && ci.length > 0)
    		{
    			return ci;
    		}
    	}
    	return null;
    }
	
    private long totalSize()
    {
    	long sz = 0;
    	try {
			for(CacheItem ci : items)
			{
				sz += ci.length;
			}
		} catch (Exception e) {
			Utils.logThrowable(e);
		}
    	return sz;
    }
    
	private boolean isFull()
	{
		return (totalSize() >= maxSize && items.size()>0);
	}
}
