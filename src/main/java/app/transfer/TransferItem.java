/*
 * Describes one queued transfer job that the queue can start or cancel, query for state, progress
 * and endpoint servers, and watch through a single listener that it installs on each job.
 */
package app.transfer;

import android.content.Context;

import com.alrinex.fileexplorer.ServerInfo;

import app.client.TransferProgress;

public interface TransferItem {

    enum State {
        Waiting,
        Transferring,
        Finished,
        Failed,
        Cancelled
    }

    interface Listener {
        void onUpdate(TransferItem item);
        void onFailed(TransferItem item, String message);
    }

    String getName();
    void start();
    void cancel();
    Context getContext();
    State getState();
    void setListener(Listener listener);
    TransferProgress getProgress();
    ServerInfo getSourceServer();
    ServerInfo getDestinationServer();
}
