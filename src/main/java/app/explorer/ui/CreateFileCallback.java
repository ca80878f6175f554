/*
 * Creates a new file in the folder the fragment is showing, as a background task. runInBackground
 * gets a file client for the fragment's server and stores the result of createFile in task.
 * onComplete then reads that result. On success it reloads the folder and shows a toast; on
 * failure it shows an error dialog. onComplete depends on runInBackground having run first, and it
 * does nothing while task is still null.
 */
package app.explorer.ui;

import android.widget.Toast;

import app.common.ResourceIdsPrimary;
import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.Result2;
import app.prefs.BackgroundTasks;
import app.util.Utils;

class CreateFileCallback implements BackgroundTasks.Callback {
    /**
     * Gives access to the fragment, its server and folder, and the dialog context.
     */
    final CreateFileListener listener;
    final String fileName;
    /**
     * Written by runInBackground and read by onComplete; it stays null until the create call
     * returns.
     */
    Result2<Void> task;

    CreateFileCallback(CreateFileListener parent, String name) {
        this.listener = parent;
        this.fileName = name;
        this.task = null;
    }

    @Override
    public void onComplete() {
        if (task != null) {
            if (task.success) {
                listener.fragment.reloadFolder();
                Toast.makeText(listener.fragment.getActivity(),
                        ResourceIdsPrimary.fileCreated, Toast.LENGTH_SHORT).show();
            } else {
                String message = listener.fragment.getString(ResourceIdsPrimary.createFileFailed);
                Throwable ex = task.error;
                // On failure the error dialog uses the result's throwable message when there is one.
                if (ex != null) {
                    message = ex.getMessage();
                }
                Utils.showDialogAsync(listener.context,
                        listener.fragment.getString(ResourceIdsPrimary.errorTitle), message);
            }
        }
    }

    @Override
    public void runInBackground() {
        // No handler is passed here, because the result comes back as the return value of
        // createFile.
        FileClient client = MetadataHelper.getFileClient(listener.context, listener.fragment.serverInfo, null);
        task = client.createFile(listener.fragment.folderMetadata, this.fileName);
    }
}
