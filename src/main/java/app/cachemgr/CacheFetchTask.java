/*
 * Streams a remote file from a start offset on an executor thread, storing each chunk in the
 * shared DiskDataCache at its absolute position while keeping the first prefixLength bytes in
 * memory. run() drives resumeDownload with a listener that forwards each chunk to onData.
 * getData() runs on the caller's thread and polls thresholdReached until the prefix is captured or
 * about five seconds pass, then returns the buffered bytes. The volatile flags carry state between
 * the two threads: stopped ends the download once the prefix is in, cancelRequested ends it at the
 * next chunk, and finished marks the end of run.
 */
package app.cachemgr;

import android.content.Context;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.util.Cancellable;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class CacheFetchTask implements Runnable, Cancellable
{
    public long offset = 0;
    /**
     * A negative limit means no cap on bytes downloaded; otherwise onData ends the download once
     * written reaches it.
     */
    public long limit = -1;
    public volatile boolean running = false;
    public volatile boolean stopped = false;
    public volatile boolean finished = false;
    
    public Metadata metadata = null;
    public ServerInfo serverInfo = null;
    private volatile FileClient request = null;
    /**
     * Bytes received so far; offset + written is the absolute file position of the next chunk.
     */
    private long written = 0;
    private int retries = 5;
    private long prefixLength = 0;
    /**
     * Set once the prefix is buffered, and again in run's finally block, which releases getData's
     * polling loop even when the download fails.
     */
    volatile boolean thresholdReached = false;
    private volatile ByteArrayOutputStream buffer = null;
    private volatile boolean cancelRequested = false;
    
	private Context ctx = null;
	
    /**
     * Per-chunk callback; returning false ends resumeDownload. Every chunk goes to the disk cache at
     * offset + written, but only the first threshold bytes go into buffer for getData.
     */
    private boolean onData(DataOutputStream dos, long threshold, byte[] data)
    {
    	FileClient current = request;
    	if (cancelRequested || (current != null && current.isCancelled()))
    	{
    		return false;
    	}
    	
        if (data != null && data.length != 0)
        {
			try {
		    	// The chunk is stored before written grows, so it lands at its own start: with
		    	// offset 1000 and two 500-byte chunks, writes go to 1000 and 1500.
		    	boolean ok = DiskDataCache.getInstance(ctx).write(offset + written, data);
	
				written += data.length;

	            if (!thresholdReached)
	            {
	            	// The whole chunk is appended, so the buffer can exceed threshold by up to one
	            	// chunk; the caller trims it.
	            	if (dos.size() < threshold)
	            	{
	                    dos.write(data);
	            	}
	            	if (dos.size() >= threshold && !this.cancelRequested)
                    {
	                	thresholdReached = true;
	                	if (this.stopped) return false;
	                }
	            }else
	            {
	            	if (this.stopped) return false;
	            }
	            
	            // Continue only while the cache accepted the chunk and the limit is not reached;
	            // with limit 10 MiB the chunk that pushes written to 10485760 or more is the last.
	            return (ok && !(this.limit >= 0 && this.written >= this.limit));
			}catch(Exception ex)
			{
				Utils.logThrowable(ex);
			}
			return false;
        }
        
        // A null or empty chunk also ends the download.
        return false;
    }
    
    public CacheFetchTask(Context context, ServerInfo info, Metadata mtdata, long startOffset, long limit2, long preSize)
    {
    	ctx = context;
    	serverInfo = info;
        metadata = mtdata;
        this.offset = startOffset;
        this.limit = limit2;
        this.prefixLength = preSize;
    }
    
    public byte[] getData()
    {
    	try
    	{
	    	// Ten polls of 500 ms each give roughly five seconds of waiting for the prefix.
	    	int retries2 = retries * 2;
	    	while (!thresholdReached && retries2-- > 0)
	    	{
	    		Thread.sleep(500);
	    	}
    	}catch(Exception ex)
    	{
    		Utils.logThrowable(ex);
    	}

    	// If another read has since marked this task stopped, the download is cancelled here once
    	// the prefix is taken.
    	if (this.stopped)
    	{
    		this.cancelRequested = true;
    		
            FileClient current = request;
            if (current != null)
            {
            	current.cancel();
            	request = null;
            }
    	}

        // buffer stays null while the task is still queued or was cancelled before run, so the
        // caller gets an empty array.
        if (buffer != null)
        {
            return buffer.toByteArray();
        }else
        {
            return new byte[0];
        }
    }

    @Override
    public void cancel() {
        cancelRequested = true;
        FileClient current = request;
        if (current != null)
        {
        	current.cancel();
        	request = null;
        }
        
    	// Waits up to 21 passes of 200 ms for run to finish, setting cancelRequested again on each
    	// pass.
    	int retries2 = 20;
    	try {
			while (!finished && retries2-- >= 0)
			{
			    Thread.sleep(200);
			    cancelRequested = true;
			}
		} catch (Exception e) {
			Utils.logThrowable(e);
		}
    }

    @Override
    public void run() {
    	try
    	{
        	// A task cancelled while queued skips the download, but the finally block still marks
        	// it finished so waiters are released.
        	if (!this.cancelRequested)
        	{
                running = true;
                final FileClient client = MetadataHelper.getFileClient(ctx, serverInfo);
                request = client;
                final long preSize = this.prefixLength;
                buffer = new ByteArrayOutputStream();
                final DataOutputStream dos = new DataOutputStream(buffer);
                client.resumeDownload(metadata, offset, new FileClient.DataListener() {
            		public boolean onData(byte[] data)
            		{
            			return CacheFetchTask.this.onData(dos, preSize, data);
            		}
            	});
            }
    	}catch(Exception ex)
    	{
    		Utils.logThrowable(ex);
    	}
    	finally{
        	thresholdReached = true;
        	finished = true;
            request = null;
        	running = false;
        }
    }
    
}
