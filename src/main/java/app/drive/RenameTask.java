/*
 * Renames or moves one entry asynchronously, calling the client's synchronous rename with the
 * entry and target path captured at construction and turning any exception into a failed result.
 */
package app.drive;

import android.util.Log;

import com.alrinex.fileexplorer.Metadata;

import app.client.FileClient;
import app.client.Result2;

class RenameTask extends StorageProvider.WrapperTask<Void> {
    private final Metadata md;
    private final String newPath;

    public RenameTask(StorageProvider provider, FileClient abstractConnector, Metadata md, String newPath) {
        provider.super(abstractConnector);
        this.md = md;
        this.newPath = newPath;
    }

    @Override
    protected Result2<Void> doInBackground(Metadata... metadata) {
        try {
            // The target path is passed through unchanged, so callers supply the complete new
            // path.
            return reference.get().rename(md, newPath);
        } catch (Exception e) {
            Log.d("delete", e.toString());
            return new Result2<Void>(false, e);
        }
    }
}
