/*
 * Handles the confirm button of the new-folder dialog. It trims the name and validates it, then
 * asks a file client to create the folder inside the current folder. The outcome goes to
 * CreateFolderHandler, and an invalid name shows an error dialog instead.
 */
package app.explorer.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import app.common.ResourceIdsPrimary;
import app.client.MetadataHelper;
import app.util.Utils;

class CreateFolderListener implements DialogInterface.OnClickListener {
    final FolderListFragment fragment;
    final EditText nameField;
    final Context context;

    CreateFolderListener(FolderListFragment parent, EditText nameEdit, Context ctx) {
        this.fragment = parent;
        this.nameField = nameEdit;
        this.context = ctx;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String name = nameField.getText().toString().trim();
        if (Utils.isValidFileName(name)) {
            // The handler is given to the client, so the result arrives asynchronously through
            // CreateFolderHandler rather than as a return value.
            MetadataHelper.getFileClient(context, fragment.serverInfo, new CreateFolderHandler(this))
                    .createFolder6(fragment.folderMetadata, name);
        } else {
            Utils.showDialogResAsync(context, ResourceIdsPrimary.errorTitle, ResourceIdsPrimary.invalidFileName);
        }
    }
}
