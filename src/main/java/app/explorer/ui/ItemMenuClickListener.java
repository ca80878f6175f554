/*
 * Handles the popup's open-with entry for one search hit. On a local server it opens the file with
 * another app directly through FileActions; on any other server it first gets a local copy from
 * the dialog's prepareLocalCopy, and OpenAfterDownloadCallback then opens that copy.
 */
package app.explorer.ui;

import android.view.MenuItem;

import app.common.StorageProtocol;

import com.alrinex.fileexplorer.Metadata;

import app.dialog.FileActions;

class ItemMenuClickListener implements MenuItem.OnMenuItemClickListener {
    final FileSearchDialog dialog;
    final Metadata metadata;

    ItemMenuClickListener(FileSearchDialog dialog, Metadata metadata) {
        this.dialog = dialog;
        this.metadata = metadata;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (dialog.serverInfo.getProtocol() == StorageProtocol.ProtocolTypeLocal) {
            FileActions actions = new FileActions(dialog.getActivity(), dialog, dialog.serverInfo, metadata.getParent(), null);
            actions.openWith(metadata);
        } else {
            dialog.prepareLocalCopy(metadata, new OpenAfterDownloadCallback(this));
        }
        return true;
    }
}
