/*
 * Handles the Replace button by storing Replace on the node and, if the task has a
 * conflictCallback, sending it the checkbox state under "ApplyToAll" and the action under
 * "ConflictType".
 */
package app.transfer;

import android.content.DialogInterface;
import android.widget.CheckBox;

import app.transfer.TransferNode.ConflictAction;

import java.util.HashMap;
import java.util.Map;

class ReplaceClickListener implements DialogInterface.OnClickListener{
    final ConflictDialog dialog;
    final CheckBox checkBox;

    ReplaceClickListener(ConflictDialog dialog, CheckBox checkBox){
        this.dialog = dialog;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        // With Replace stored, transferItem deletes the same-named destination file before it
        // copies this one.
        ConflictAction action = dialog.node.action = ConflictAction.Replace;
        if (dialog.transferTask.conflictCallback != null) {
            Map<String, Object> reponse = new HashMap<>();
            reponse.put("ApplyToAll", checkBox.isChecked());
            reponse.put("ConflictType", action);
            dialog.transferTask.conflictCallback.call(reponse);
        }
    }
}
