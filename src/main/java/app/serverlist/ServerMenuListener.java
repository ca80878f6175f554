/*
 * Handles the popup menu for one server in the list, acting on the server and fragment passed to
 * its constructor. Settings and duplicate go back to ServerListFragment, while pin and
 * open-in-new-window act here. The remove item shows a confirmation whose confirm button reaches
 * requestRemoveServer through RemoveServerListener, and share and test open dialogs for this
 * server. Every click returns true, including ids it doesn't handle.
 */
package app.serverlist;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;

import account.QrCodeDialogFragment;

import app.about.MainActivity;
import app.common.ResourceIdsPrimary;
import app.common.ResourceIdsSecondary;
import app.common.ViewIds2;
import app.dialog2.ServerTestDialog;
import app.prefs.AppHelper;
import app.ui2.ShortcutHelper;

import com.alrinex.fileexplorer.ServerInfo;

class ServerMenuListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * These are the server and list fragment the menu was opened for; RemoveServerListener reads
     * both back from here.
     */
    final ServerInfo info;
    final ServerListFragment fragment;

    ServerMenuListener(ServerListFragment fragment, ServerInfo info) {
        this.fragment = fragment;
        this.info = info;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == ViewIds2.menuSettings) {
            fragment.showConnectionSettings(info);
        } else if (menuItem.getItemId() == ViewIds2.menuDuplicate) {
            fragment.duplicateServer(info);
        } else if (menuItem.getItemId() == ViewIds2.menuShortcut) {
            ShortcutHelper shortcutHelper = new ShortcutHelper(fragment.requireContext());
            shortcutHelper.pinServer(info);
        } else if (menuItem.getItemId() == ViewIds2.menuOpenFolder) {
            // Opens the server in a separate MainActivity task by id only, without the folder
            // paths that the favorite menu adds.
            Intent intent = new Intent(fragment.getActivity(), MainActivity.class);
            intent.setAction("com.alrinex.fileexplorer.SHOW_FOLDER");
            intent.putExtra("INTENT_EXTRA_SERVER_ID", info.getId());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            fragment.startActivity(intent);
        } else if (menuItem.getItemId() == ViewIds2.menuRename) {
            // This item asks the user to confirm removal. Only the positive button removes the
            // server, and cancel closes the dialog without acting.
            String confirmMessage = fragment.getResources().getString(ResourceIdsPrimary.removeServerMessage);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(fragment.getContext())
                    .setPositiveButton(ResourceIdsPrimary.confirmButton,
                            new RemoveServerListener(ServerMenuListener.this))
                    .setNegativeButton(ResourceIdsPrimary.cancelButton, new NoOpDialogListener(ServerMenuListener.this))
                    .setTitle(ResourceIdsPrimary.removeServerTitle)
                    .setMessage(confirmMessage);

            alertDialog.show();
        } else if (menuItem.getItemId() == ViewIds2.menuShare) {
            // The local variable shadows the fragment field, so the list fragment is reached as
            // this.fragment inside this branch.
            QrCodeDialogFragment fragment = new QrCodeDialogFragment();
            fragment.mode = QrCodeDialogFragment.QrMode.Share;
            fragment.serverInfo = ServerMenuListener.this.info;
            // The share dialog is full screen unless AppHelper reports a large display, the same
            // rule the list fragment applies to its dialogs.
            if (!AppHelper.isLargeDisplay(this.fragment.getContext())) {
                fragment.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.fullScreenDialogTheme);
            }

            fragment.show(this.fragment.getParentFragmentManager(), "QrcodeShowFragment");
        } else if (menuItem.getItemId() == ViewIds2.menuTest) {
            // Resolves the host, pings it and checks its port.
            ServerTestDialog dialog = new ServerTestDialog();
            dialog.serverInfo = info;
            dialog.show(fragment.getParentFragmentManager(), "ServerTestFragment");
        }

        return true;
    }
}
