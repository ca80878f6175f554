/*
 * Receives the asynchronous result of a create-folder call. If the fragment is already destroyed,
 * it does nothing. On success it shows a toast and reloads the folder. On failure it shows an
 * error dialog. Any other status is ignored.
 */
package app.explorer.ui;

import android.widget.Toast;

import app.common.ResourceIdsPrimary;
import app.client.FileClient;
import app.client.Handler2;
import app.util.Utils;

class CreateFolderHandler extends Handler2 {
    final CreateFolderListener listener;

    CreateFolderHandler(CreateFolderListener parent) {
        this.listener = parent;
    }

    @Override
    public void onResult(FileClient client, OperationStatus status, Object result) {
        if (listener.fragment.isDestroyed) {
            return;
        }

        // An exception thrown while building the toast or dialog is logged here and does not
        // propagate back to the file client.
        try {
            if (status == OperationStatus.Successed) {
                String msg = listener.fragment.getResources().getString(ResourceIdsPrimary.folderCreated);
                Toast.makeText(listener.fragment.getActivity(), msg, Toast.LENGTH_SHORT).show();
                listener.fragment.reloadFolder();
            } else if (status == OperationStatus.Failed) {
                String message = listener.fragment.getString(ResourceIdsPrimary.createFolderFailed);
                // A failed result may carry an Exception, and its message replaces the generic
                // failure text; any other kind of result keeps the generic text.
                if (result != null && result instanceof Exception) {
                    message = ((Exception) result).getMessage();
                }
                Utils.showDialogAsync(listener.context, listener.fragment.getString(ResourceIdsPrimary.errorTitle), message);
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        }
    }
}
