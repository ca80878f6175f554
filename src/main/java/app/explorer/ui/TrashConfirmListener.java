/*
 * Handles the confirm button of the delete dialog. It hides any loading indicator, gets a file
 * client that reports to a new TrashConfirmHandler, and asks it to delete the held list. The
 * handler later reads the same list through files.
 */
package app.explorer.ui;

import android.content.DialogInterface;

import app.client.FileClient;
import app.client.MetadataHelper;

import java.util.List;

class TrashConfirmListener implements DialogInterface.OnClickListener {
    final FolderListFragment fragment;
    /**
     * A raw list, which the handler casts to a list of Metadata.
     */
    final List files;

    TrashConfirmListener(FolderListFragment f, List list) {
        this.fragment = f;
        this.files = list;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.hideLoadingQuietly();

        FileClient client = MetadataHelper.getFileClient(
                fragment.getActivity(),
                fragment.serverInfo,
                new TrashConfirmHandler(this));
        client.delete3(this.files);
    }
}
