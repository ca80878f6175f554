package app.explorer.ui;

import app.util.Callback;

import com.alrinex.fileexplorer.Metadata;

import app.dialog.FileActions;

import java.io.File;

/**
 * Opens the downloaded local copy of the listener's metadata with another app once it exists, and
 * uploads it back when it changes. A null result or a missing file does nothing.
 */
class OpenAfterDownloadCallback implements Callback {
    final ItemMenuClickListener listener;

    OpenAfterDownloadCallback(ItemMenuClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(Object result) {
        Metadata meta = (Metadata) result;
        if (meta != null) {
            File f = new File(meta.getPath());
            if (f.exists()) {
                FileActions actions = new FileActions(listener.dialog.getActivity(), listener.dialog, listener.dialog.serverInfo, listener.metadata.getParent(), null);
                actions.openWithUpdate(listener.metadata, meta);
            }
        }
    }
}
