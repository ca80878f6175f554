/*
 * Handles the result of deleting the files listed in a TrashConfirmListener. It first hides the
 * loading indicator. On success it cleans up local data: it drops sync jobs attached to the
 * deleted items on local servers, and inside the trash view it removes their trash records and
 * broadcasts a trash-updated action. These steps run even if the fragment is no longer added. Only
 * after that does it update the fragment: it removes the files, shows a count toast and schedules
 * a reload.
 */
package app.explorer.ui;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.common.ResourceIdsPrimary;
import app.common.StorageProtocol;
import app.client.FileClient;
import app.client.Handler2;
import app.sync.SyncDao;
import app.sync.SyncJob;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;

import java.util.List;

class TrashConfirmHandler extends Handler2 {
    final TrashConfirmListener listener;
    // Taken while the fragment is attached, so the records are still dropped once it is gone.
    private final Context context;

    TrashConfirmHandler(TrashConfirmListener parent) {
        this.listener = parent;
        this.context = parent.fragment.requireContext().getApplicationContext();
    }

    private void refresh() {
        listener.fragment.reloadFolder();
    }

    @Override
    public void onResult(FileClient client, OperationStatus status, Object result) {
        listener.fragment.hideLoading();
        if (status == OperationStatus.Successed) {
            if (listener.fragment.serverInfo.getProtocol() == StorageProtocol.ProtocolTypeLocal) {
                // Each deleted item whose extra info carries a SyncJob has that job removed from
                // the sync store.
                for (Metadata meta : (List<Metadata>) listener.files) {
                    SyncJob job = meta.getExtraInfo();
                    if (job != null) {
                        SyncDao repo = new SyncDao(context);
                        repo.deleteSync(job);
                    }
                }
            }

            // Trash records are removed by path only when the deletion happened inside the trash
            // view. The broadcast tells other components that the trash contents changed.
            if (listener.fragment.inTrash) {
                TrashDatabase repo = new TrashDatabase(context);
                for (Metadata meta : (List<Metadata>) listener.files) {
                    repo.deleteByPath(meta);
                }
                Intent intent = new Intent("com.alrinex.owlfiles.action.TRASH_UPDATED");
                context.sendBroadcast(intent);
            }

            // The steps from here on need the fragment for strings, its context and its view, so
            // they run only while it is added.
            if (!listener.fragment.isAdded()) {
                return;
            }
            listener.fragment.deleteFiles(listener.files);
            // The toast gives the number of deleted entries; deleting three files puts 3 into the
            // format string.
            String msg = String.format(listener.fragment.getString(ResourceIdsPrimary.deletedItemsFormat), listener.files.size());
            Toast.makeText(listener.fragment.getContext(), msg, Toast.LENGTH_SHORT).show();
            if (listener.fragment.getView() != null) {
                // The reload runs 500 ms later through the fragment's view, and is skipped if the
                // view is already gone.
                listener.fragment.getView().postDelayed(() -> refresh(), 500L);
            }
        } else if (status == OperationStatus.Failed && listener.fragment.isAdded()) {
            String message = listener.fragment.getString(ResourceIdsPrimary.deleteFailed);
            if (result != null && result instanceof Exception) {
                message = ((Exception) result).getMessage();
            }
            Utils.showDialogAsync(listener.fragment.requireContext(), listener.fragment.getString(ResourceIdsPrimary.errorTitle), message);
        }
    }
}
