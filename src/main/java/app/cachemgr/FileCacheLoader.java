/*
 * Serves byte ranges of one remote file. A request is answered from DiskDataCache if possible. On
 * a miss it waits briefly when a download is running near the requested offset. Otherwise it stops
 * the queued and active CacheFetchTasks and queues a new one at that offset on a SerialExecutor,
 * returning the prefix that task captures. getInstance rebinds the shared loader to the current
 * server and file. For FTP and SFTP, read waits for the executor to go idle before queueing.
 */
package app.cachemgr;

import android.content.Context;

import app.common.StorageProtocol;
import app.util.SerialExecutor;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.util.Arrays;

public class FileCacheLoader
{
    private static FileCacheLoader instance = null;
    private SerialExecutor executor = null;
    private Metadata metadata;
    private ServerInfo serverInfo;
    private boolean allowCache = false;
    private Context ctx = null;
    
    public FileCacheLoader(Context context)
    {
        ctx = context;
    }
    
    public static void cancelPending()
    {
    	if (instance != null)
    	{
    		instance.executor.cancelAll();
    	}
    }
    
    /**
     * Returns the shared loader, rebound to the caller's context, sInfo and mData. A different server
     * or file (compared by reference) cancels pending fetches and empties the disk cache, since
     * cached bytes are keyed only by offset.
     */
    public static FileCacheLoader getInstance(Context context, ServerInfo sInfo, Metadata mData)
    {
        if (instance != null)
        {
        	if (instance.metadata != mData || instance.serverInfo != sInfo)
        	{
        		cancelPending();
        		DiskDataCache.getInstance(context).clear();
        	}
        }else
        {
            instance = new FileCacheLoader(context);
        }
        if (instance.executor == null)
        {
            instance.executor = new SerialExecutor();
        }
        
        instance.ctx = context;
        instance.metadata = mData;
        instance.serverInfo = sInfo;
        
        // allowCache only decides whether read waits for stopped tasks to finish before queueing a
        // new one.
        if (sInfo.getProtocol() == StorageProtocol.ProtocolTypeFTP || sInfo.getProtocol() == StorageProtocol.ProtocolTypeSFTP)
        {
        	instance.allowCache = false;
        }else
        {
        	instance.allowCache = true;
        }
        
        return instance;
    }
    
    public boolean isRunning()
    {
        return (executor.getActive() != null);
    }

    public byte[] read(int length, long offset, boolean limited)
    {
        byte[] bs = DiskDataCache.getInstance(ctx).read(offset, length);
        if (bs == null)
        {
            long lstEnd = DiskDataCache.getInstance(ctx).lastWriteEnd;
            // Waits only while a download runs within 5 MiB of lastWriteEnd in either direction;
            // with lastWriteEnd at 20 MiB, a request at 23 MiB polls up to six times at 500 ms.
            if (this.isRunning() && Math.abs(offset - lstEnd) <= (5 * 1024 * 1024))
            {
                int retries = 6;
                while (retries-- > 0 && bs == null && this.isRunning())
                {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {}
                    bs = DiskDataCache.getInstance(ctx).read(offset, length);
                }
            }
        }
        if (bs == null)
        {
            if (executor.getActive() != null ||
                executor.getPendingRunnables().size() > 0)
            {
            	// The casts rely on every runnable on this executor being a CacheFetchTask.
            	CacheFetchTask activeTask = (CacheFetchTask)executor.getActive();
            	if (activeTask != null)
            	{
            		// stopped makes the task end after its prefix is captured, or at its next
            		// chunk if the prefix was already reached.
            		activeTask.stopped = true;
            	}
				for (Runnable r : executor.getPendingRunnables())
				{
					CacheFetchTask ctk = (CacheFetchTask)r;
					if (ctk.finished) continue;
					ctk.stopped = true;
				}
				if (!this.allowCache)
				{
					executor.awaitIdle();
				}
            }
            
            long len = -1;
            if (limited)
            {
            	// A limited read caps the new download at 10 MiB; -1 means no cap.
            	len = 10 * 1024 * 1024;
            }
            // The requested length becomes the task's prefix size, so the task buffers exactly the
            // bytes this call needs.
            CacheFetchTask ctk = new CacheFetchTask(ctx, this.serverInfo, this.metadata, offset, len, length);
            executor.execute(ctk);
            
            // Blocks for up to about five seconds; the result can be short or empty if the task is
            // still queued or has failed.
            bs = ctk.getData();
            if (bs.length > length)
            {
                // The buffer can overshoot by up to one chunk, so it is trimmed to the requested
                // length.
                bs = Arrays.copyOf(bs, length);
            }
        }
        return bs;
    }
    
}
