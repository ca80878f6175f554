/*
 * Mutable holder for one file transfer's name, byte counts, speed and state, shared between the
 * receive dialog and the transfer list.
 */
package app.nearby;

public class FileTransfer {
    private long totalBytes;
    private long doneBytes;
    private String fileName;
    private TransferState state;
    private long speed;
    private boolean active;

    /**
     * Complete and Failure are handled as end states by the dialog and the list adapter, which
     * hide the progress bar for both.
     */
    public enum TransferState {
        Waiting, Transferring, Complete, Failure
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getDoneBytes() {
        return doneBytes;
    }

    public String getFileName() {
        return fileName;
    }

    public TransferState getState() {
        return state;
    }

    public long getSpeed() {
        return speed;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setDoneBytes(long doneBytes) {
        this.doneBytes = doneBytes;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setState(TransferState state) {
        this.state = state;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }
}
