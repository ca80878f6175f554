package app.explorer.ui;

import android.content.DialogInterface;

import app.operations.FileClient;
import app.operations.MetadataHelper;

import java.util.List;

class TrashConfirmListener implements DialogInterface.OnClickListener {
    final FileBrowserFragment fragment;
    final List files;

    TrashConfirmListener(FileBrowserFragment f, List list) {
        this.fragment = f;
        this.files = list;
    }

    /**
     * Confirm action: deletes the held files. The result arrives in TrashConfirmHandler, which
     * reads this fragment and list back.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.hideLoadingQuietly();

        FileClient client = MetadataHelper.create(
                fragment.getActivity(),
                fragment.serverInfo,
                new TrashConfirmHandler(this));
        client.delete(this.files);
    }
}
