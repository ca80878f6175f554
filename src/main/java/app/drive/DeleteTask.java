/*
 * Deletes a list of entries asynchronously by handing the whole list to the client's synchronous
 * deleteFiles on a worker thread and reporting failure when it throws.
 */
package app.drive;

import android.util.Log;

import com.alrinex.fileexplorer.Metadata;

import app.client.FileClient;
import app.client.Result2;

import java.util.List;

class DeleteTask extends StorageProvider.WrapperTask<Void> {
    private final List entries;

    public DeleteTask(StorageProvider provider, FileClient abstractConnector, List entries) {
        provider.super(abstractConnector);
        this.entries = entries;
    }

    @Override
    protected Result2<Void> doInBackground(Metadata... metadata) {
        try {
            // The execute arguments are unused; the list given to the constructor is passed
            // unchanged.
            return reference.get().deleteFiles(entries);
        } catch (Exception e) {
            Log.d("delete", e.toString());
            return new Result2<Void>(false, e);
        }
    }
}
