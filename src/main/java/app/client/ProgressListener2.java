package app.client;

/**
 * Receives the bytes done out of the total during a transfer.
 */
public interface ProgressListener2 {
    void onProgressUpdate(long done, long total);
}
