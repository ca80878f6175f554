package app.client;

/**
 * Receives the outcome and progress of an operation that a FileClient runs in the background.
 */
public abstract class Handler2 {
    public enum OperationStatus {
        Cancelled,
        Failed,
        Successed
    }

    public abstract void onResult(FileClient client, OperationStatus status, Object result);

    public void onProgress(FileClient client, TransferProgress progress) {
    }
}
