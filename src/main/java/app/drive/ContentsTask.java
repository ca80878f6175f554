/*
 * Lists a folder's contents off the calling thread by running the client's synchronous listFiles
 * on the folder given as the first execute argument, turning any exception into a failed result.
 */
package app.drive;

import android.util.Log;

import com.alrinex.fileexplorer.Metadata;

import app.client.FileClient;
import app.client.Result2;

import java.util.List;

class ContentsTask extends StorageProvider.WrapperTask<List<Metadata>> {
    public ContentsTask(StorageProvider provider, FileClient abstractConnector) {
        provider.super(abstractConnector);
    }

    @Override
    protected Result2<List<Metadata>> doInBackground(Metadata... entry) {
        try {
            // Only entry[0] is read; a collected client makes get() return null, and the resulting
            // exception is caught below.
            return reference.get().listFiles(entry[0]);
        } catch (Exception e) {
            Log.d("contentsOfDirectory", e.toString());
            return new Result2<List<Metadata>>(false, e);
        }
    }
}
