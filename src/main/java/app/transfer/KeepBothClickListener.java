/*
 * Handles the Keep both button by storing KeepBoth on the node and, if the task has a
 * conflictCallback, sending it the checkbox state under "ApplyToAll" and the action under
 * "ConflictType".
 */
package app.transfer;

import android.content.DialogInterface;
import android.widget.CheckBox;

import app.transfer.TransferNode.ConflictAction;

import java.util.HashMap;
import java.util.Map;

class KeepBothClickListener implements DialogInterface.OnClickListener{
    final ConflictDialog dialog;
    final CheckBox checkBox;

    KeepBothClickListener(ConflictDialog dialog, CheckBox checkBox){
        this.dialog = dialog;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        // The action is stored even without a callback, so finishTransfer later renames this file
        // instead of overwriting.
        ConflictAction action = dialog.node.action = ConflictAction.KeepBoth;
        if (dialog.transferTask.conflictCallback != null) {
            Map<String, Object> reponse = new HashMap<>();
            reponse.put("ApplyToAll", checkBox.isChecked());
            reponse.put("ConflictType", action);
            dialog.transferTask.conflictCallback.call(reponse);
        }
    }
}
