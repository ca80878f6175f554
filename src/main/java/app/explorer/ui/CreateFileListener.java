/*
 * Handles the confirm button of the new-file dialog. It joins the trimmed name and extension into
 * one file name and checks it with isValidFileName. A valid name starts a CreateFileCallback
 * background task; an invalid one shows an error dialog.
 */
package app.explorer.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import app.common.ResourceIdsPrimary;
import app.prefs.BackgroundTasks;
import app.util.Utils;

class CreateFileListener implements DialogInterface.OnClickListener {
    final FolderListFragment fragment;
    final EditText nameField;
    final EditText extensionField;
    final Context context;

    CreateFileListener(FolderListFragment parent, EditText nameEdit, EditText extEdit, Context ctx) {
        this.fragment = parent;
        this.nameField = nameEdit;
        this.extensionField = extEdit;
        this.context = ctx;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String base = nameField.getText().toString().trim();
        String ext = extensionField.getText().toString().trim();
        String fileName;
        // The dot is added only when an extension was typed. For example, "notes" and "txt" give
        // "notes.txt", while "notes" with an empty extension stays "notes".
        if (!Utils.isNullOrEmpty(ext)) {
            fileName = base + "." + ext;
        } else {
            fileName = base;
        }
        // The joined name is what gets validated, so an empty name with extension "txt" is checked
        // as ".txt".
        String fileNameWithExt = fileName.trim();
        if (Utils.isValidFileName(fileNameWithExt)) {
            BackgroundTasks.runTask(new CreateFileCallback(this, fileNameWithExt));
        } else {
            Utils.showDialogResAsync(context, ResourceIdsPrimary.errorTitle, ResourceIdsPrimary.invalidFileName);
        }
    }
}
