/*
 * Runs one process-wide transfer queue that starts at most one item at a time and is the listener
 * for every enqueued item. enqueue() adds an item and starts it at once if nothing is running.
 * After that, each finish, failure or cancel of a running item calls startNext(), which starts the
 * next item in the list that is still waiting. startNext also starts or stops the background
 * service around the queue. Progress is sent to whichever UI is registered, and the progress
 * dialog takes precedence over the list dialog.
 */
package app.transfer;

import android.content.Context;
import android.content.Intent;

import app.backup.BackupTask;
import app.common.ResourceIdsPrimary;
import app.prefs.BackgroundTasks;
import app.sync.SyncTransferJob;
import app.util.Utils;

import com.alrinex.fileexplorer.filereaders.BackgroundService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TransferManager implements TransferItem.Listener {

    /**
     * Created lazily on first use and kept for the life of the process.
     */
    private static TransferManager instance;

    /**
     * Items are never removed, so finished, failed and cancelled entries stay here; only their
     * states decide what runs next. The list is also the lock object for starting items.
     */
    private final ArrayList<TransferItem> items = new ArrayList<>();
    private TransferProgressDialog progressDialog;
    private TransferListDialog transferDialog;

    private long lastUpdate = 0;

    private TransferManager() {
    }

    // Only one item may be transferring at a time
    private boolean canStart(TransferItem item) {
        if(item.getState().equals(TransferItem.State.Waiting)) {
            int count = 0;
            for(TransferItem i : items) {
                if(i.getState().equals(TransferItem.State.Transferring))
                    count++;
            }
            return count < 1;
        }
        return false;
    }

    /**
     * The list is scanned in insertion order and only the first item that canStart accepts is
     * started, so items run first in, first out. It returns whether an item was started.
     */
    private boolean startNext() {
        boolean started = false;
        Context context = null;
        synchronized (items) {
            for(TransferItem item : items) {
                // The context comes from the first item in the list, whichever its state, and is
                // used only to start or stop the service.
                if(context == null) {
                    context = item.getContext();
                }
                if(canStart(item)) {
                    started = true;
                    startItem(item);
                    break;
                }
            }
        }

        // A started item keeps the background service (and its notification) up until the queue is idle.
        if(started && !BackgroundService.running && context != null) {
            // The service is started only when an item actually started and the service is not
            // already running.
            context.startForegroundService(new Intent(context, BackgroundService.class));
        }
        // This check runs even when an item was just started, so it relies on
        // BackgroundService.isIdle to report a busy state.
        if(BackgroundService.isIdle() && context != null) {
            Intent intent = new Intent(context, BackgroundService.class);
            context.stopService(intent);
        }
        return started;
    }

    private void startItem(TransferItem item) {
        item.start();
    }

    public static TransferManager getInstance() {
        if(instance == null) {
            instance = new TransferManager();
        }
        return instance;
    }

    /**
     * The queue handles both finished and failed items here, so these are the only two states that
     * advance it; other states, such as Cancelled, are ignored.
     */
    @Override
    public void onFailed(TransferItem item, String error) {

        // A failure starts the next waiting item, just as a finish does.
        if(item.getState() == TransferItem.State.Failed) {
            // On failure the progress dialog is always closed, even if the next item has just
            // started.
            startNext();
            if(progressDialog != null)
                progressDialog.dismiss();
            else if(transferDialog != null)
                transferDialog.refresh(item);

            Context context = item.getContext();
            // An error dialog is shown only for plain transfers that carry a non-empty message;
            // sync and backup failures stay silent here.
            if(!Utils.isNullOrEmpty(error) &&
                    !(item instanceof SyncTransferJob) &&
                    !(item instanceof BackupTask)) {

                BackgroundTasks.runAction(new BackgroundTasks.Action() {
                    @Override
                    public void run() {
                        Utils.showDialogAsync(context, context.getString(ResourceIdsPrimary.errorTitle), error);
                    }
                });
            }
        }
        else if(item.getState() == TransferItem.State.Finished) {
            // After a normal finish the progress dialog stays open when another item has started,
            // and it closes only when nothing is left to run.
            boolean transfering = startNext();
            if(progressDialog != null) {
                if(!transfering)
                    progressDialog.dismiss();
            }
            else if(transferDialog != null)
                transferDialog.refresh(item);
        }
    }

    @Override
    public void onUpdate(TransferItem item) {

        // Throttle updates to one per 100 ms
        long now = new Date().getTime();
        // The first update is always accepted. After that, with lastUpdate at 1000 ms, an update
        // at 1050 is dropped and one at 1100 goes through. Dropped updates are not replayed later.
        if(lastUpdate > 0 && now - lastUpdate < 100)
            return;
        lastUpdate = now;

        if(progressDialog != null)
            progressDialog.update(item);
        else if(transferDialog != null)
            transferDialog.refresh(item);
    }

    public void enqueue(TransferItem item) {

        synchronized (items) {
            // The listener is set before the item is added, so every callback from the item routes
            // back into this queue.
            item.setListener(this);
            items.add(item);

            // If something is already transferring, the new item waits until a finish or failure
            // calls startNext. The nested lock in startNext is on the same object and is
            // reentrant.
            if(!hasTransferring()) {
                startNext();
            }
        }
    }

    /**
     * Returns the live internal list rather than a copy.
     */
    public List<TransferItem> getItems() {
        return items;
    }

    public List<TransferItem> getActiveItems() {
        List<TransferItem> active = new ArrayList<>();
        for(TransferItem item : items) {
            if(item.getState().equals(TransferItem.State.Transferring) ||
                    item.getState().equals(TransferItem.State.Waiting)) {
                active.add(item);
            }
        }
        return active;
    }

    public boolean hasTransferring() {
        for(TransferItem item : items) {
            if(item.getState().equals(TransferItem.State.Transferring)) {
                return true;
            }
        }
        return false;
    }

    public void setProgressDialog(TransferProgressDialog dialog) {
        this.progressDialog = dialog;
    }

    public void setTransferDialog(TransferListDialog dialog) {
        this.transferDialog = dialog;
    }

    /**
     * This does not call startNext; once cancelled, items are no longer Waiting, so the queue has
     * nothing to start.
     */
    public void cancelAll() {
        for(TransferItem item : items) {
            if(item.getState().equals(TransferItem.State.Waiting) ||
                    item.getState().equals(TransferItem.State.Transferring)) {
                item.cancel();
            }
        }
    }

    public void cancelItem(TransferItem item) {

        // A waiting item can be cancelled without touching the queue. Cancelling the running item
        // frees the single slot, so the next waiting item starts, as long as cancel() has already
        // moved the item out of Transferring.
        if(item.getState().equals(TransferItem.State.Transferring)) {
            item.cancel();
            startNext();
        }
        else {
            item.cancel();
        }
    }
}
