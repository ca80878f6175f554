/*
 * Creates a named subfolder under a parent folder asynchronously, taking both from the constructor
 * and running the client's synchronous createFolder on a worker thread.
 */
package app.drive;

import android.util.Log;

import com.alrinex.fileexplorer.Metadata;

import app.client.FileClient;
import app.client.Result2;

class CreateFolderTask extends  StorageProvider.WrapperTask<Metadata>{
    private final Metadata parentFolder;
    private final String subPath;

    public CreateFolderTask(StorageProvider provider, FileClient abstractConnector, Metadata parentFolder, String subPath) {
        provider.super(abstractConnector);
        this.parentFolder = parentFolder;
        this.subPath = subPath;
    }

    @Override
    protected Result2 doInBackground(Metadata... voids) {
        try {
            // The execute arguments are ignored; parent and name come from the fields, and any
            // exception becomes a failed result for onPostExecute.
            return reference.get().createFolder(parentFolder, subPath);
        } catch (Exception e) {
            Log.d("createFolder", e.toString());
            return new Result2<Metadata>(false, e);
        }
    }
}
