/*
 * A click listener that does nothing, used as the cancel button of the remove-server confirmation
 * that ServerMenuListener builds.
 */
package app.serverlist;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
    final ServerMenuListener menuListener;

    NoOpDialogListener(ServerMenuListener listener) { this.menuListener = listener; }

    @Override
    public void onClick(DialogInterface dialog, int which) { }
}
