/*
 * The confirm-button listener for the remove-server dialog: it hands the server picked in the
 * popup menu back to the list fragment, which removes it.
 */
package app.serverlist;

import android.content.DialogInterface;

class RemoveServerListener implements DialogInterface.OnClickListener {

    final ServerMenuListener menuListener;
    RemoveServerListener(ServerMenuListener listener) {
        this.menuListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        menuListener.fragment.requestRemoveServer(menuListener.info);
    }
}
