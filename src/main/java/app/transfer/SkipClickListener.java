/*
 * Handles the Skip button by storing Skip on the node and, if the task has a conflictCallback,
 * sending it the checkbox state under "ApplyToAll" and the action under "ConflictType".
 */
package app.transfer;

import android.content.DialogInterface;
import android.widget.CheckBox;

import app.transfer.TransferNode.ConflictAction;

import java.util.HashMap;
import java.util.Map;

class SkipClickListener implements DialogInterface.OnClickListener{
    final ConflictDialog dialog;
    final CheckBox checkBox;

    SkipClickListener(ConflictDialog dialog, CheckBox checkBox){
        this.dialog = dialog;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        // A skipped node is only counted as done, and any skip keeps every source from being
        // deleted.
        ConflictAction action = dialog.node.action = ConflictAction.Skip;
        if (dialog.transferTask.conflictCallback != null) {
            Map<String, Object> reponse = new HashMap<>();
            reponse.put("ApplyToAll", checkBox.isChecked());
            reponse.put("ConflictType", action);
            dialog.transferTask.conflictCallback.call(reponse);
        }
    }
}
