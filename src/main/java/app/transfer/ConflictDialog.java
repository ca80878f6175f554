/*
 * Shows the conflict prompt for one transfer node. It inflates the layout, sets the message to the
 * source file's quoted name followed by a localized suffix, and offers Replace, Keep both and Skip
 * buttons. It runs as a BackgroundTasks.Action that TransferTask2.processNext hands to
 * BackgroundTasks.runAction. The chosen button's listener stores the action on the node and
 * answers through the task's conflictCallback.
 */
package app.transfer;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.common.ResourceIdsPrimary;
import app.common.StringIds;
import app.common.ViewIds2;
import app.prefs.BackgroundTasks;

class ConflictDialog implements BackgroundTasks.Action{
    final TransferTask2 transferTask;
    final TransferNode node;

    ConflictDialog(TransferTask2 transferTask, TransferNode node){
        this.transferTask = transferTask;
        this.node = node;
    }

    @Override
    public void run() {
        View checkBoxView = LayoutInflater.from(transferTask.context).inflate(StringIds.conflictDialog, null);
        // The same checkbox goes to all three listeners, so each one reads its apply-to-all state
        // at click time, not when the dialog is built.
        CheckBox checkBox = (CheckBox) checkBoxView.findViewById(ViewIds2.applyToAllCheckBox);
        TextView textView = (TextView) checkBoxView.findViewById(ViewIds2.conflictMessageText);

        // Without a source, the layout's own message text is left as it is.
        if(node.source != null){
            String messageSuffix = transferTask.context.getResources().getString(ResourceIdsPrimary.conflictMessage);

            StringBuilder messageBuilder = new StringBuilder(200);
            messageBuilder.append("\"").append(node.source.getName()).append("\" ").append(messageSuffix);
            textView.setText(messageBuilder.toString());
        }

        new AlertDialog.Builder(transferTask.context)
                .setTitle(ResourceIdsPrimary.conflictTitle)
                .setView(checkBoxView)
                .setNegativeButton(ResourceIdsPrimary.replace, new ReplaceClickListener(this, checkBox))
                .setPositiveButton(ResourceIdsPrimary.keepBoth, new KeepBothClickListener(this, checkBox))
                .setNeutralButton(ResourceIdsPrimary.skip, new SkipClickListener(this, checkBox))
                .create()
                .show();
    }
}
