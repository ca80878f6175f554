package app.client;

import com.alrinex.fileexplorer.Metadata;

/**
 * Progress of a transfer item: the current file, bytes and file counts. itemIndex is the 1-based
 * number of the current file. The lastSample and currentSpeed fields are the progress dialog's
 * speed samples.
 */
public class TransferProgress {
    public Metadata currentFile;
    public long startTime;
    public long totalBytes;
    public long transferredBytes;
    public long progressBytes;
    public long currentProgress;
    public int fileCount;
    public int itemIndex;
    public long currentSpeed;
    public long lastSampleTime;
    public long lastSampleBytes;
    public String lastSampleFile = "";
}
