/*
 * Shows a grid of storage connection types and turns a tap into either a new server entry or a
 * cloud sign-in. onViewCreated fills the grid from ServerTypeAdapter and routes each click by
 * device kind. On a TV or tablet the click goes to onRestrictedItemClick, otherwise to
 * onConnectionItemClick, and the two read the adapter's item id differently above 10. Protocol
 * entries build a ServerInfo with a fresh random id and pass it through showConnectionSettings
 * into a ServerEditDialog. Cloud entries start that provider's sign-in and close this dialog. Both
 * handlers first gate every choice on PurchaseHelper.canAddServer.
 */
package app.dialog3;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.common.LayoutIds;
import app.common.ResourceIdsSecondary;
import app.common.StorageProtocol;
import app.common.ViewIds2;

import app.drive.AliyunProvider;
import app.drive.BaiduFileProvider;
import app.drive.BoxStorageProvider;
import app.drive.DropboxProvider;
import app.drive.GoogleDriveProvider;
import app.drive.OneDriveProvider;

import app.prefs.AppHelper;

import app.promo.PurchaseHelper;

import com.alrinex.fileexplorer.ServerInfo;

import java.util.UUID;

public class ConnectionTypeDialog extends DialogFragment {

    /**
     * Empty public constructor, which the fragment manager uses when it recreates this dialog; no
     * arguments or state are carried in.
     */
    public ConnectionTypeDialog() {
    }

    /**
     * Handles the full phone list. The id argument, not position, picks the branch, so the
     * adapter's item ids must match these numbers. The purchase gate runs before any id is looked
     * at, so cloud sign-ins are blocked too when canAddServer returns false.
     */
    private void onConnectionItemClick(AdapterView<?> parent, View view, int position, long id) {
        // check item limit
        if (!PurchaseHelper.canAddServer(requireContext())) {
            PurchaseHelper.showPurchaseDialog(requireContext(), getParentFragmentManager());
            return;
        }

        // Stays Unknown in every branch except the Samba fallback, which may overwrite it; only
        // that branch reads it.
        ServerInfo.OsType osType = ServerInfo.OsType.Unknown;
        if (id == 5) {
            // FTP
            ServerInfo server = new ServerInfo();
            // A fresh random UUID string becomes the new entry's id, so two taps create two
            // distinct entries.
            server.setId(UUID.randomUUID().toString());
            server.setProtocol(StorageProtocol.ProtocolTypeFTP);
            // Protocol entries leave this picker open; the edit dialog is shown on the parent
            // fragment manager alongside it.
            startConnection(server);

        } else if (id == 6) {
            // SFTP
            ServerInfo server = new ServerInfo();
            server.setId(UUID.randomUUID().toString());
            server.setProtocol(StorageProtocol.ProtocolTypeSFTP);
            startConnection(server);

        } else if (id == 7) {
            // WebDAV
            ServerInfo server = new ServerInfo();
            server.setId(UUID.randomUUID().toString());
            server.setProtocol(StorageProtocol.ProtocolTypeWebdav);
            startConnection(server);

        } else if (id == 8) {
            // OwnCloud
            ServerInfo server = new ServerInfo();
            server.setId(UUID.randomUUID().toString());
            server.setProtocol(StorageProtocol.ProtocolTypeOwnCloud);
            startConnection(server);

        } else if (id == 9) {
            // NFS
            ServerInfo server = new ServerInfo();
            server.setId(UUID.randomUUID().toString());
            server.setProtocol(StorageProtocol.ProtocolTypeNfs);
            startConnection(server);

        } else if (id == 10) {
            // Google Drive
            GoogleDriveProvider.startAccountPicker(getActivity());
            // Cloud branches create no saved ServerInfo here and dismiss this picker right after
            // starting the provider's sign-in flow.
            dismiss();
        } else if (id == 11) {
            // Dropbox
            DropboxProvider.startOAuth(getContext());
            dismiss();
        } else if (id == 12) {
            // OneDrive
            OneDriveProvider provider = new OneDriveProvider(getContext(), new ServerInfo());
            // The provider is built around an empty ServerInfo only to run signIn; it is not kept
            // once this branch ends.
            provider.signIn(getActivity());
            dismiss();
        } else if (id == 13) {
            // Box
            BoxStorageProvider provider = new BoxStorageProvider(getContext(), new ServerInfo());
            provider.signIn();
            dismiss();
        } else if (id == 14) {
            // Baidu Cloud
            BaiduFileProvider.startLogin(null, requireContext());
            dismiss();
        } else if (id == 15) {
            // S3
            if (!PurchaseHelper.isAccountBound(getContext())) {
                PurchaseHelper.showPurchaseDialog(requireContext(), getParentFragmentManager());
                return;
            }

            ServerInfo server = new ServerInfo();
            server.setId(UUID.randomUUID().toString());
            server.setProtocol(StorageProtocol.ProtocolTypeS3);
            startConnection(server);
        } else if (id == 16) {
            // Alibaba Cloud Drive
            AliyunProvider.openAuthorizePage(null, requireContext());
            dismiss();
        } else {
            // Samba or Redfish
            if (id == 0) {
                osType = ServerInfo.OsType.Windows;
            } else if (id == 1) {
                osType = ServerInfo.OsType.Mac;
            } else if (id == 2) {
                osType = ServerInfo.OsType.Linux;
            } else if (id == 4) {
                osType = ServerInfo.OsType.Redfish;
            }

            // Reached for ids 0 to 4 and for any id not matched above, e.g. 3 or 20, which keep
            // osType Unknown; ids 0, 1, 2 and 4 set Windows, Mac, Linux or Redfish. Every path
            // here, Redfish included, creates a Samba entry, and only the OS type passed on
            // differs.
            ServerInfo server = new ServerInfo();
            server.setId(UUID.randomUUID().toString());
            server.setProtocol(StorageProtocol.ProtocolTypeSamba);
            showConnectionSettings(server, osType);
        }
    }

    /**
     * Handles the reduced TV and tablet list, whose ids diverge from the full list after 10: here
     * 11 is Box and 12 is S3, and no other cloud providers are offered. Any id above 12 therefore
     * drops into the Samba fallback rather than a sign-in.
     */
    private void onRestrictedItemClick(AdapterView<?> parent, View view, int position, long id) {
        // check item limit
        if (!PurchaseHelper.canAddServer(requireContext())) {
            PurchaseHelper.showPurchaseDialog(requireContext(), getParentFragmentManager());
            return;
        }

        ServerInfo.OsType osType = ServerInfo.OsType.Unknown;
        // Samba, SFTP, FTP, etc
        if (id == 5) {
            // FTP
            ServerInfo server = new ServerInfo();
            server.setId(UUID.randomUUID().toString());
            server.setProtocol(StorageProtocol.ProtocolTypeFTP);
            startConnection(server);

        } else if (id == 6) {
            // SFTP
            ServerInfo server = new ServerInfo();
            server.setId(UUID.randomUUID().toString());
            server.setProtocol(StorageProtocol.ProtocolTypeSFTP);
            startConnection(server);

        } else if (id == 7) {
            // WebDAV
            ServerInfo server = new ServerInfo();
            server.setId(UUID.randomUUID().toString());
            server.setProtocol(StorageProtocol.ProtocolTypeWebdav);
            startConnection(server);

        } else if (id == 8) {
            // OwnCloud
            ServerInfo server = new ServerInfo();
            server.setId(UUID.randomUUID().toString());
            server.setProtocol(StorageProtocol.ProtocolTypeOwnCloud);
            startConnection(server);

        } else if (id == 9) {
            // NFS
            ServerInfo server = new ServerInfo();
            server.setId(UUID.randomUUID().toString());
            server.setProtocol(StorageProtocol.ProtocolTypeNfs);
            startConnection(server);

        } else if (id == 10) {
            // Google Drive
            GoogleDriveProvider.startAccountPicker(getActivity());
            dismiss();
        } else if (id == 11) {
            // Box
            BoxStorageProvider provider = new BoxStorageProvider(getContext(), new ServerInfo());
            provider.signIn();
            dismiss();
        } else if (id == 12) {
            // S3
            if (!PurchaseHelper.isAccountBound(getContext())) {
                PurchaseHelper.showPurchaseDialog(requireContext(), getParentFragmentManager());
                return;
            }

            ServerInfo server = new ServerInfo();
            server.setId(UUID.randomUUID().toString());
            server.setProtocol(StorageProtocol.ProtocolTypeS3);
            startConnection(server);
        } else {
            // Samba or Redfish
            if (id == 0) {
                osType = ServerInfo.OsType.Windows;
            } else if (id == 1) {
                osType = ServerInfo.OsType.Mac;
            } else if (id == 2) {
                osType = ServerInfo.OsType.Linux;
            } else if (id == 4) {
                osType = ServerInfo.OsType.Redfish;
            }

            // Same fallback as the full list: ids 0, 1, 2 and 4 pick an OS type, and any other
            // unmatched id, such as 3 or 13, becomes a Samba entry with Unknown.
            ServerInfo server = new ServerInfo();
            server.setId(UUID.randomUUID().toString());
            server.setProtocol(StorageProtocol.ProtocolTypeSamba);
            showConnectionSettings(server, osType);
        }
    }

    private void startConnection(ServerInfo server) {
        // Protocol entries carry no OS hint, so they reuse the shared path with Unknown.
        showConnectionSettings(server, ServerInfo.OsType.Unknown);
    }

    /**
     * Opens ServerEditDialog for a server that has not been saved yet. Its inputs are handed over
     * by direct field assignment rather than arguments, so all of them must be set before show is
     * called.
     */
    private void showConnectionSettings(ServerInfo server, ServerInfo.OsType osType) {
        ServerEditDialog editFragment = new ServerEditDialog();
        editFragment.server = server;
        // editing false makes the dialog treat the server as a new entry. These fields are set
        // directly before show().
        editFragment.editing = false;
        editFragment.osType = osType;
        // dialog style for smaller screens
        if (!AppHelper.isLargeDisplay(getContext())) {
            // Only displays that AppHelper does not count as large get the smallScreenDialog
            // style; setStyle must run before show so the style is in place when the dialog is
            // built.
            editFragment.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.smallScreenDialog);
        }
        // Registers this fragment with request code 10030 as the target; ServerEditDialog can read
        // both back through getTargetFragment and getTargetRequestCode.
        editFragment.setTargetFragment(this, 10030);
        editFragment.show(getParentFragmentManager(), "ConnectionSettingsFragment");
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title feature is requested here, before the fragment's view becomes the dialog
        // content, because a window feature cannot be requested once content has been added.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Hide the default title bar
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching (false); DialogFragment itself places the returned view into
        // the dialog.
        return inflater.inflate(LayoutIds.connectionTypeDialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();
        ServerTypeAdapter adapter = new ServerTypeAdapter(getActivity());
        GridView grid = view.findViewById(ViewIds2.connectionTypeGrid);
        // Uses five columns when either check is true and three otherwise. The click routing below
        // tests only isTvOrTablet, so a large display that is not a TV or tablet gets five columns
        // but the full item list.
        if (AppHelper.isLargeDisplay(context) || AppHelper.isTvOrTablet(context)) {
            // tablet or TV layout
            grid.setNumColumns(5);
        } else {
            // phone layout
            grid.setNumColumns(3);
        }
        grid.setAdapter(adapter);
        // grid listener
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // TV or tablet uses the reduced item list
                if (AppHelper.isTvOrTablet(context)) {
                    // isTvOrTablet is evaluated again on every tap, using the context captured
                    // when the view was created.
                    onRestrictedItemClick(parent, view, position, id);
                } else {
                    onConnectionItemClick(parent, view, position, id);
                }
            }
        });

        // close button
        ImageButton closeButton = view.findViewById(ViewIds2.connectionTypeCloseButton);
        // hide close button on TV or tablet
        if (AppHelper.isTvOrTablet(context)) {
            // On a TV or tablet the image button is hidden and a text label is shown in its place.
            closeButton.setVisibility(View.GONE);

            TextView closeText = view.findViewById(ViewIds2.connectionTypeCloseText);
            closeText.setVisibility(View.VISIBLE);
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
