/*
 * Edits one storage server entry in a dialog. onCreateView restores saved state and inflates a
 * layout chosen by the server's protocol. onViewCreated wires that protocol's controls, then
 * either fills the fields from the entry's extras map or starts a network scan for a new entry.
 * Discovered hosts appear as table rows, and each row's menu builds and saves a separate new entry
 * directly. Toggles and pickers write into server's extras as soon as they change, while
 * onSaveClicked validates the form per protocol, copies it into the same map, persists it through
 * ServerRepository and closes through completeAndDismiss, with the dismissed flag keeping late
 * scan callbacks away from the views.
 */
package app.dialog3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

import app.util.Utils;

import app.common.DrawableIds;
import app.common.ResourceIdsPrimary;
import app.common.StorageProtocol;
import app.common.StringIds;
import app.common.ViewIds;
import app.common.ViewIds2;

import app.drive.RemoteFileProvider;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.fileexplorer.nbt.FoundNewServersHandler;
import com.alrinex.fileexplorer.nbt.NbtInfo;
import com.alrinex.fileexplorer.nbt.NbtScanner;

import app.prefs.AppHelper;
import app.prefs.AppPreferences;
import app.prefs.NetworkScanner;

import app.storage.ConnectionSync;
import app.storage.ServerRepository;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.about.MainCallback;

import app.dialogs.ChoiceSheetFragment;
import app.dialogs.LocalFilePickerFragment;

/**
 * Callers assign the public fields before the dialog is shown. onViewCreated reads server's
 * protocol without a null check, so a dialog shown without a server fails when its view is
 * created.
 */
public class ServerEditDialog
    extends DialogFragment
{
    /**
     * True when server is an existing entry. Saving then calls updateServer instead of addServer,
     * the form is filled from stored extras under the edit title, no network scan starts, and
     * completion refreshes the list instead of opening the server.
     */
    public boolean editing;
    /**
     * The entry being created or edited. Its protocol picks the layout and every branch below, and
     * the select, picker and save methods write straight into its extras map. TLS version, passive
     * mode or logon type therefore land there before Save is pressed.
     */
    public ServerInfo server;
    /**
     * Picks the SMB scan call, the icon on discovered SMB rows, the SMB_SERVER_OS_TYPE value and a
     * preset port for Redfish. When it is null, the OS type key is left unwritten and rows get the
     * generic icon.
     */
    public ServerInfo.OsType osType;

    /**
     * Holds only the SMB scanner created in scanSmbNetwork, so onDismiss can cancel it. The FTP
     * and SFTP scans use local NetworkScanner objects that are not kept here.
     */
    private NbtScanner scanner;
    /**
     * Set in onDismiss. Every scan callback checks it, so results that arrive after the dialog
     * closes do not touch its views.
     */
    private boolean dismissed;
    /**
     * Rows added for discovered servers, recorded so clearServerViews can remove exactly these and
     * leave the hint row in place.
     */
    private final List<View> serverViews = new ArrayList<>();
    /**
     * The most recent footer row inflated by addFooterView. It is kept so an SMB rescan can remove
     * it before re-adding result rows and a fresh footer below them.
     */
    private View footerView = null;


    /**
     * Builds a one-button alert from string resources. The OK button has no listener, so it only
     * closes the alert and the edit dialog stays open for correction.
     */
    private void showAlert(@StringRes int titleId, @StringRes int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.setPositiveButton(ResourceIdsPrimary.okLabel, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same as showAlert but with literal text, used where the message has no resource, as in the
     * S3 key checks.
     */
    private void showAlertText(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(ResourceIdsPrimary.okLabel, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Checks the TLS 1.2 segment and records the choice in extras at once. It is therefore saved
     * even when the user never touches the control.
     */
    private void selectTls12() {
        SegmentedGroup segmentedGroup = (SegmentedGroup)getView().findViewById(ViewIds2.tlsGroup);
        segmentedGroup.check(ViewIds2.tls12Radio);

        server.getExtras().put("SETTING_FTP_TLS_VER", "SETTING_FTP_TLS_VER_1_2");
    }

    /**
     * Counterpart for TLS 1.3. Both methods write the same key, so whichever ran last decides the
     * stored version.
     */
    private void selectTls13() {
        SegmentedGroup segmentedGroup = (SegmentedGroup)getView().findViewById(ViewIds2.tlsGroup);
        segmentedGroup.check(ViewIds2.tls13Radio);

        server.getExtras().put("SETTING_FTP_TLS_VER", "SETTING_FTP_TLS_VER_1_3");
    }

    /**
     * Records active mode as the string "false". When the form is rebuilt, any value other than an
     * unset one or a case-insensitive "true" selects the active radio.
     */
    private void selectActiveMode() {
        SegmentedGroup segmentedGroup = (SegmentedGroup)getView().findViewById(ViewIds2.passiveGroup);
        segmentedGroup.check(ViewIds2.activeRadio);

        server.getExtras().put("FTP_PASSIVE_MODE", "false");
    }

    /**
     * Attached to the host, port and path fields only while one of them has focus, through
     * previewFocusListener. Because of this, parseUrl's programmatic writes into those unfocused
     * fields do not rebuild the URL, and the two watchers cannot feed each other in a loop.
     */
    private final TextWatcher urlPreviewWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit rebuilds the whole URL from all fields rather than patching the changed
            // part.
            updateUrlPreview();
        }
    };

    private void updateUrlPreview() {
        StringBuilder sb = new StringBuilder();

        RadioGroup schemeGroup = (RadioGroup)getView().findViewById(ViewIds2.schemeGroup);
        int checkedId = schemeGroup.getCheckedRadioButtonId();
        if (checkedId == ViewIds2.httpsRadio) {
            sb.append("https://");
        } else {
            sb.append("http://");
        }

        TextView hostField = (TextView)getView().findViewById(ViewIds2.hostField);
        String value = hostField.getText().toString();
        sb.append(value);

        TextView portField = (TextView)getView().findViewById(ViewIds2.portField);
        String portStr = portField.getText().toString();

        if (Utils.isNotEmpty(portStr)) {
            sb.append(":");
            sb.append(portStr);
        }

        TextView pathField = (TextView)getView().findViewById(ViewIds2.pathField);
        String pathStr = pathField.getText().toString();

        if (Utils.isNotEmpty(pathStr)) {
            // A slash is added only when the path lacks one, so "dav" and "/dav" both end as
            // ".../dav".
            if (!pathStr.startsWith("/")) {
                sb.append("/");
            }

            sb.append(pathStr);
        }

        TextView urlField = (TextView)getView().findViewById(ViewIds2.urlField);
        urlField.setText(sb);
    }

    /**
     * Attached to the URL field only while it has focus, so updateUrlPreview's writes to it do not
     * trigger a re-parse. Each edit splits the typed URL back into scheme, host, port and path.
     */
    private final TextWatcher urlParseWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String value = s.toString();
            parseUrl(value);
        }
    };

    /**
     * Shared by the host, port and path fields. The preview watcher is added on focus and removed
     * on blur, so it is live only on the field the user is typing in, and never on fields changed
     * by code.
     */
    private final View.OnFocusChangeListener previewFocusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            TextView v = (EditText)view;

            if (hasFocus) {
                v.addTextChangedListener(urlPreviewWatcher);

            } else {
                v.removeTextChangedListener(urlPreviewWatcher);
            }
        }
    };

    private void parseUrl(String urlStr) {
        int offset = urlStr.indexOf("://");
        int index = 0;
        String scheme = null;

        if (offset > -1) {
            scheme = urlStr.substring(0, offset);
            index = offset + 3;
        }

        // The path starts at the first slash after the scheme, and the offset must be above 0. A
        // string that begins with "/" and has no scheme is therefore treated entirely as host and
        // port.
        offset = urlStr.indexOf("/", index);
        String path = null;
        String hostAndPort = null;
        String port = null;
        String host = null;

        if (offset > 0) {
            hostAndPort = urlStr.substring(index, offset);
            path = urlStr.substring(offset);
        }
        else {
            hostAndPort = urlStr.substring(index);
        }

        // Only the first two colon-separated parts are used. For "a:1:2" the host is "a", the port
        // is "1", and "2" is dropped.
        String items[] = hostAndPort.split(":");
        if (items.length > 1) {
            host = items[0];
            port = items[1];

        } else {
            host = hostAndPort;
        }

        RadioGroup schemeGroup = (RadioGroup)getView().findViewById(ViewIds2.schemeGroup);

        // Any scheme other than exactly "https", including no scheme, checks the HTTP radio.
        if (scheme != null && scheme.equals("https")) {
            schemeGroup.check(ViewIds2.httpsRadio);
        }
        else {
            schemeGroup.check(ViewIds2.httpRadio);
        }

        TextView hostField = (TextView)getView().findViewById(ViewIds2.hostField);
        if (Utils.isNotEmpty(host)) {
            hostField.setText(host);
        }

        TextView portField = (TextView)getView().findViewById(ViewIds2.portField);
        if (port != null) {
            portField.setText(port);
        }
        else {
            portField.setText("");
        }

        TextView pathField = (TextView)getView().findViewById(ViewIds2.pathField);
        if (Utils.isNotEmpty(path)) {
            pathField.setText(path);
        }
        else {
            pathField.setText("");
        }
    }

    /**
     * When editing, or on a TV or tablet, the server list is refreshed; otherwise the saved server
     * is opened. The activity is cast to MainCallback and the target fragment to ConnectionTypeDialog,
     * so any other host or target throws ClassCastException. The target picker is dismissed after
     * this dialog so both close.
     */
    private void completeAndDismiss(ServerInfo server) {
        MainCallback callback = (MainCallback)getActivity();

        if (callback != null) {
            if (editing || AppHelper.isTvOrTablet(getContext())) {
                callback.refreshServerList();
            }
            else {
                callback.showServerInfo(server);
            }
        }
        
        dismiss();

        if (getTargetFragment() != null) {
            ConnectionTypeDialog dialog = (ConnectionTypeDialog)getTargetFragment();
            dialog.dismiss();
        }
    }

    /**
     * Adds one row per mDNS result from the FTP or SFTP scan. Rows are appended to the table and
     * to serverViews; earlier rows are not removed here. Each label is "name:port", and the port
     * picks the icon and caption: 21 plain FTP, 990 implicit TLS, and 22 SFTP with its own icon.
     * Any other port gets the FTP icon and an empty caption.
     */
    private void addFoundServers(NbtInfo[] foundServers) {
        for (int i = 0; i < foundServers.length; i++) {
            NbtInfo info = foundServers[i];
            TableLayout serverTable = (TableLayout)getView().findViewById(ViewIds2.serverTable);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View serverRow = inflater.inflate(StringIds.discoveredServerLayout, null);

            TextView nameView = (TextView)serverRow.findViewById(ViewIds2.serverNameView);
            nameView.setText(info.computerName + ":" + info.port);

            int iconId = ViewIds.ftpServerIcon;
            TextView detailView = (TextView)serverRow.findViewById(ViewIds2.serverDetailView);
            String detail = "";

            if (info.port == 21) {
                detail = getResources().getString(ResourceIdsPrimary.ftpPlainLabel);
            }
            else if (info.port == 990) {
                detail = getResources().getString(ResourceIdsPrimary.ftpImplicitTlsLabel);
            }
            else if (info.port == 22) {
                iconId = ViewIds.sftpServerIcon;
                detail = getResources().getString(ResourceIdsPrimary.sftpLabel);
            }

            ImageView iconView = (ImageView)serverRow.findViewById(ViewIds2.serverIconView);
            iconView.setImageResource(iconId);
            detailView.setText(detail);

            // The click passes this row's NbtInfo to showServerMenu, which can build and save a
            // new entry from it without going through the form.
            serverRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showServerMenu(info);
                }
            });

            serverViews.add(serverRow);
            serverTable.addView(serverRow);
        }
    }

    /**
     * Offers the four FTP security modes in a choice sheet, with the stored mode checked. A
     * missing or empty FTP_PROTOCOL counts as plain.
     */
    private void showProtocolPicker() {
        ArrayList<ChoiceSheetFragment.Choice> items = new ArrayList<>();
        Map<String, String> extras = server.getExtras();
        String rawName = extras.get("SERVER_CHARSET");

        if (rawName != null) {
            rawName.isEmpty();
        }

        String rawProtocol = extras.get("FTP_PROTOCOL");
        String protocol;

        if (rawProtocol == null || rawProtocol.isEmpty()) {
            protocol = "FTP_PROTOCOL_PLAIN";
        }
        else {
            protocol = rawProtocol;
        }

        ChoiceSheetFragment.Choice nonSecure = new ChoiceSheetFragment.Choice();
        nonSecure.setName(getResources().getString(ResourceIdsPrimary.ftpPlainLabel));
        nonSecure.setValue("FTP_PROTOCOL_PLAIN");
        items.add(nonSecure);

        ChoiceSheetFragment.Choice secure = new ChoiceSheetFragment.Choice();
        secure.setName(getResources().getString(ResourceIdsPrimary.ftpExplicitTlsLabel));
        secure.setValue("FTP_PROTOCOL_REQUIRE_EXPLICIT_TLS");
        items.add(secure);

        ChoiceSheetFragment.Choice implicitSecure = new ChoiceSheetFragment.Choice();
        implicitSecure.setName(getResources().getString(ResourceIdsPrimary.ftpImplicitTlsLabel));
        implicitSecure.setValue("FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS");
        items.add(implicitSecure);

        ChoiceSheetFragment.Choice tryFallback = new ChoiceSheetFragment.Choice();
        tryFallback.setName(getResources().getString(ResourceIdsPrimary.ftpExplicitTlsIfAvailableLabel));
        tryFallback.setValue("FTP_PROTOCOL_EXPLICIT_TLS_IF_AVAIL");
        items.add(tryFallback);

        // Checks the choice whose value equals the current protocol. An unrecognized stored value
        // leaves every choice unchecked.
        for (ChoiceSheetFragment.Choice item : items) {
            item.setChecked(item.getValue().equals(protocol));
        }

        ChoiceSheetFragment frag = new ChoiceSheetFragment();
        frag.setItems(items);
        frag.setType(103);

        // On a pick, the value is stored immediately and then the label and port follow it. The
        // port flips only between the two defaults: 990 becomes 21 for plain or explicit modes,
        // and 21 becomes 990 for implicit TLS. A custom port such as 2121 is kept.
        frag.setListener((id, choice) -> {
            if (choice != null && choice.getValue() != null) {
                String newProtocol = (String)choice.getValue();
                extras.put("FTP_PROTOCOL", newProtocol);

                TextView protocolField = (TextView)getView().findViewById(ViewIds2.protocolField);

                if (newProtocol.isEmpty() || newProtocol.equals("FTP_PROTOCOL_PLAIN")) {
                    protocolField.setText(ResourceIdsPrimary.ftpPlainLabel);
                    newProtocol = "FTP_PROTOCOL_PLAIN";
                }
                else if (newProtocol.equals("FTP_PROTOCOL_REQUIRE_EXPLICIT_TLS")) {
                    protocolField.setText(ResourceIdsPrimary.ftpExplicitTlsLabel);
                }
                else if (newProtocol.equals("FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS")) {
                    protocolField.setText(ResourceIdsPrimary.ftpImplicitTlsLabel);
                }
                else if (newProtocol.equals("FTP_PROTOCOL_EXPLICIT_TLS_IF_AVAIL")) {
                    protocolField.setText(ResourceIdsPrimary.ftpExplicitTlsIfAvailableLabel);
                }

                EditText portField = (EditText)getView().findViewById(ViewIds2.portField);
                if (newProtocol.equals("FTP_PROTOCOL_PLAIN") ||
                    newProtocol.equals("FTP_PROTOCOL_EXPLICIT_TLS_IF_AVAIL") ||
                    newProtocol.equals("FTP_PROTOCOL_REQUIRE_EXPLICIT_TLS")) {
                    if (portField.getText().toString().equals("990")) {
                        portField.setText("21");
                    }
                }
                else if (newProtocol.equals("FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS")) {
                    if (portField.getText().toString().equals("21")) {
                        portField.setText("990");
                    }
                }
            }
        });

        // Shown on the parent fragment manager, while showCharsetPicker uses the child fragment
        // manager.
        frag.show(getParentFragmentManager(), "ItemPickerFragment");
    }

    private void onTls12Clicked(View view) {
        onTlsRadioChecked(view);
    }

    private void onTls13Clicked(View view) {
        onTlsRadioChecked(view);
    }

    private void onProtocolClicked(View view) {
        showProtocolPicker();
    }

    /**
     * The FTP and SFTP charset fields open the same picker, and both store the result under
     * SERVER_CHARSET.
     */
    private void onCharsetClicked(View view) {
        showCharsetPicker();
    }

    private void onSftpCharsetClicked(View view) {
        showCharsetPicker();
    }

    /**
     * Takes the first picked entry and reads it as Metadata. A null or empty list, or an entry
     * without a path, changes nothing. The full path is stored under SFTP_KEY_PATH, while only the
     * file name is shown.
     */
    private void onKeyFilePicked(TextView statusTextView, List files) {
        if (files == null || files.size() < 1) {
            return;
        }

        Metadata metadata = (Metadata)files.get(0);
        String path = metadata.getPath();

        if (Utils.isNullOrEmpty(path)) {
            return;
        }

        String fileName = Utils.getFileName(path);

        statusTextView.setText(fileName);
        server.getExtras().put("SFTP_KEY_PATH", path);
    }

    /**
     * Opens the local file picker. onKeyFilePicked handles the selection and updates both the
     * given status view and the extras.
     */
    private void openKeyPicker(TextView statusTextView, View view) {
        LocalFilePickerFragment frag = new LocalFilePickerFragment();

        frag.setSelectionListener((files) -> {
            onKeyFilePicked(statusTextView, files);
        });

        frag.show(getParentFragmentManager(), LocalFilePickerFragment.TAG);
    }

    /**
     * Stores the charset's canonical name but shows its display name. fillFtpFields and
     * fillSftpFields show the stored name instead when the form is refilled.
     */
    private void onCharsetPicked(Map<String, String> extras, int id, ChoiceSheetFragment.Choice choice) {
        if (choice != null && choice.getValue() != null) {
            extras.put("SERVER_CHARSET", (String)choice.getValue());

            TextView charsetField = (TextView)getView().findViewById(ViewIds2.charsetField);
            charsetField.setText(choice.getName());
        }
    }

    /**
     * Acts only when the clicked radio ends up checked. The view id chooses 1.2 or 1.3, and any
     * other id is ignored.
     */
    private void onTlsRadioChecked(View view) {
        RadioButton radioButton = (RadioButton)view;
        boolean checked = radioButton.isChecked();

        int viewId = view.getId();

        if (viewId == ViewIds2.tls12Radio) {
            if (checked) {
                selectTls12();
            }

        } else if (viewId == ViewIds2.tls13Radio) {
            if (checked) {
                selectTls13();
            }
        }
    }

    /**
     * Records passive mode as "true"; selectActiveMode describes how the value is read back when
     * the form opens.
     */
    private void selectPassiveMode() {
        SegmentedGroup segmentedGroup = (SegmentedGroup)getView().findViewById(ViewIds2.passiveGroup);
        segmentedGroup.check(ViewIds2.passiveRadio);

        server.getExtras().put("FTP_PASSIVE_MODE", "true");
    }

    /**
     * Removes only the rows recorded in serverViews and then empties the list. The hint, searching
     * and footer rows are handled by their own methods.
     */
    private void clearServerViews() {
        TableLayout serverTable = (TableLayout)getView().findViewById(ViewIds2.serverTable);

        for (int i = 0; i < serverViews.size(); i++) {
            View row = serverViews.get(i);

            if (row != null) {
                serverTable.removeView(row);
            }
        }

        serverViews.clear();
    }

    /**
     * footerView keeps its reference after removal; addFooterView replaces it with a newly
     * inflated row.
     */
    private void removeFooterView() {
        TableLayout serverTable = (TableLayout)getView().findViewById(ViewIds2.serverTable);

        if (footerView != null) {
            serverTable.removeView(footerView);
        }
    }

    /**
     * The row is looked up by its id, so after it is removed, later calls find nothing and do
     * nothing.
     */
    private void removeSearchingRow() {
        TableLayout serverTable = (TableLayout)getView().findViewById(ViewIds2.serverTable);
        View searchingRow = getView().findViewById(ViewIds2.searchingRow);

        if (searchingRow != null) {
            serverTable.removeView(searchingRow);
        }
    }

    /**
     * Validates the form per protocol, copies it into server and persists it: an update when
     * editing, an add otherwise. A sync request and completeAndDismiss follow. A failed check
     * shows an alert and returns before its branch writes anything into extras or storage.
     */
    private void onSaveClicked() {
        if (server.getProtocol().equals(StorageProtocol.ProtocolTypeSamba)) {
            TextView hostField = (TextView)getView().findViewById(ViewIds2.hostField);
            String value = hostField.getText().toString();

            // An empty host stops the save. The name below falls back to this host.
            if (Utils.isNullOrEmpty(value)) {
                showAlert(ResourceIdsPrimary.errorTitle, ResourceIdsPrimary.hostEmptyMessage);

                return;
            }

            Map<String, String> extras = server.getExtras();
            extras.put("HOST", value);

            TextView nameField = (EditText)getView().findViewById(ViewIds2.nameField);
            String name = nameField.getText().toString();
            
            // A blank name is replaced by the host, so a saved Samba entry always has a visible
            // name.
            if (Utils.isNullOrEmpty(name)) {
                name = value;
            }

            server.setName(name);

            TextView pathField = (EditText)getView().findViewById(ViewIds2.pathField);
            value = pathField.getText().toString();

            // An empty path removes PATH instead of storing an empty string.
            if (!Utils.isNullOrEmpty(value)) {
                extras.put("PATH", value);
            }
            else {
                extras.remove("PATH");
            }

            TextView portField = (EditText)getView().findViewById(ViewIds2.portField);
            value = portField.getText().toString();

            // The port is stored only when it parses to a value from 0 to 65535. Input such as
            // "70000" or "abc" keeps the earlier SMB_SERVER_PORT, and so does an empty field.
            if (!Utils.isNullOrEmpty(value)) {
                try {
                    int portNum = Integer.parseInt(value);

                    if (portNum >= 0 && portNum <= 65535) {
                        extras.put("SMB_SERVER_PORT", value);
                    }
                }
                catch (NumberFormatException e) {
                    // don't change.
                }
            }

            // Copies the admin-share switch, the credentials and the OS type from the form into
            // this server.
            saveSambaOptions(server);
        }
        else if (server.getProtocol().equals(StorageProtocol.ProtocolTypeWebdav) || server.getProtocol().equals(StorageProtocol.ProtocolTypeOwnCloud)) {
            EditText urlField = (EditText)getView().findViewById(ViewIds2.urlField);
            String value = urlField.getText().toString();

            if (Utils.isNullOrEmpty(value)) {
                showAlert(ResourceIdsPrimary.errorTitle, ResourceIdsPrimary.urlEmptyMessage);
                return;
            }

            if (!value.startsWith("http://") && !value.startsWith("https://")) {
                showAlert(ResourceIdsPrimary.errorTitle, ResourceIdsPrimary.urlSchemeMessage);
                return;
            }

            saveWebdavFields(server);
        }
        else if (server.getProtocol().equals(StorageProtocol.ProtocolTypeFTP) ||
                 server.getProtocol().equals(StorageProtocol.ProtocolTypeSFTP)) {
            // Runs before validation, so it happens even when the empty-host check below then
            // stops the save.
            RemoteFileProvider.clearKeyFiles(getContext());

            TextView hostField = (TextView)getView().findViewById(ViewIds2.hostField);
            String host = hostField.getText().toString();

            if (Utils.isNullOrEmpty(host)) {
                showAlert(ResourceIdsPrimary.errorTitle, ResourceIdsPrimary.hostEmptyMessage);

                return;
            }

            Map<String, String> extras = server.getExtras();
            extras.put("HOST", host);

            TextView nameField = (EditText)getView().findViewById(ViewIds2.nameField);
            String name = nameField.getText().toString();

            if (Utils.isNullOrEmpty(name)) {
                name = host;
            }

            server.setName(name);

            TextView pathField = (EditText)getView().findViewById(ViewIds2.pathField);
            String path = pathField.getText().toString();

            if (!Utils.isNullOrEmpty(path)) {
                extras.put("PATH", path);
            }
            else {
                extras.remove("PATH");
            }

            TextView portField = (EditText)getView().findViewById(ViewIds2.portField);
            String value = portField.getText().toString();

            if (!Utils.isNullOrEmpty(value)) {
                try {
                    int portNum = Integer.parseInt(value);

                    if (portNum >= 0 && portNum <= 65535) {
                        // FTP and SFTP store their port under the same SMB_SERVER_PORT key that
                        // fillFtpFields and fillSftpFields read back.
                        extras.put("SMB_SERVER_PORT", value);
                    }

                } catch (NumberFormatException e) {
                    // don't change.
                }
            }

            // A host entered as a URL is split into host, port and path.
            try {
                if (host.indexOf("/") > 0) {
                    int off = host.indexOf("://");

                    if (off > 0) {
                        host = host.substring(off + 3);
                    }

                    off = host.indexOf("/");
                    if (off > 0) {
                        path = Utils.joinPath(host.substring(off), path);
                        host = host.substring(0, off);
                    }

                    off = host.indexOf(":");
                    if (off > 0) {
                        String port = host.substring(off + 1);
                        host = host.substring(0, off);

                        try {
                            int portNum = Integer.parseInt(port);

                            if (portNum >= 0 && portNum <= 65535) {
                                extras.put("SMB_SERVER_PORT", port);
                            }
                        } catch (NumberFormatException e) {
                            // don't change.
                        }
                    }

                    // HOST and PATH are replaced only here, once every earlier step has succeeded.
                    // An exception before this point leaves the values stored above, although a
                    // port already parsed stays written.
                    extras.put("HOST", host);
                    extras.put("PATH", path);
                }

            } catch (Exception e) {
            }

            // Credentials are stored exactly as typed, empty strings included. The fill methods,
            // by contrast, skip empty values.
            TextView usernameField = (TextView)getView().findViewById(ViewIds2.userField);
            extras.put("SMB_USER_NAME_KEY", usernameField.getText().toString());

            TextView passwordField = (TextView)getView().findViewById(ViewIds2.passwordField);
            extras.put("SMB_PASSWORD_KEY", passwordField.getText().toString());
        }
        else if (server.getProtocol().equals(StorageProtocol.ProtocolTypeS3)) {
            // Both keys are required. The access key is kept under SMB_USER_NAME_KEY and the
            // secret under SMB_PASSWORD_KEY, and each is read again from its field when it is
            // stored.
            Map<String, String> extras = server.getExtras();

            TextView usernameField = (TextView)getView().findViewById(ViewIds2.userField);
            String value = usernameField.getText().toString();

            if (Utils.isNullOrEmpty(value)) {
                showAlertText(getString(ResourceIdsPrimary.errorTitle), "Access Key is invalid.");
                return;
            }

            TextView passwordField = (TextView)getView().findViewById(ViewIds2.passwordField);
            value = passwordField.getText().toString();

            if (Utils.isNullOrEmpty(value)) {
                showAlertText(getString(ResourceIdsPrimary.errorTitle), "Secret Key is invalid.");
                return;
            }

            extras.put("SMB_USER_NAME_KEY", usernameField.getText().toString());
            extras.put("SMB_PASSWORD_KEY", passwordField.getText().toString());

            TextView nameField = (EditText)getView().findViewById(ViewIds2.nameField);
            value = nameField.getText().toString();

            // A blank name becomes "S3", and a blank URL becomes the default endpoint below, which
            // is stored as HOST.
            if (Utils.isNullOrEmpty(value)) {
                value = "S3";
            }

            server.setName(value);

            TextView urlField = (EditText)getView().findViewById(ViewIds2.urlField);
            value = urlField.getText().toString();

            if (Utils.isNullOrEmpty(value)) {
                value = "https://s3.amazonaws.com";
            }

            extras.put("HOST", value);
        }
        else if (server.getProtocol().equals(StorageProtocol.ProtocolTypeNfs)) {
            Map<String, String> extras = server.getExtras();

            // NFS uses its own host field rather than the one shared by Samba and FTP.
            TextView hostField = (EditText)getView().findViewById(ViewIds2.nfsHostField);
            String value = hostField.getText().toString();

            if (Utils.isNullOrEmpty(value)) {
                showAlert(ResourceIdsPrimary.errorTitle, ResourceIdsPrimary.hostEmptyMessage);

                return;
            }

            extras.put("HOST", value);

            TextView nameField = (EditText)getView().findViewById(ViewIds2.nameField);
            String name = nameField.getText().toString();

            if (Utils.isNullOrEmpty(name)) {
                name = value;
            }

            server.setName(name);

            TextView pathField = (EditText)getView().findViewById(ViewIds2.pathField);
            String path = pathField.getText().toString();

            // PATH is always stored for NFS, as an empty string when the field is blank. The Samba
            // and FTP branches remove PATH in that case instead.
            if (Utils.isNullOrEmpty(path)) {
                path = "";
            }

            extras.put("PATH", path);
        }
        else {
            // Any other protocol saves only the name, without validation, so an empty name is
            // accepted.
            TextView nameField = (EditText)getView().findViewById(ViewIds2.nameField);
            String name = nameField.getText().toString();

            server.setName(name);
        }

        // Scrub.
        server.remove("S3_BUCKET_NAME");
        server.remove("S3_HOST_LINK");
        server.remove("S3_REGION_NAME");

        // Reached by every branch that passed its checks, after the S3 keys above have been
        // removed for all protocols.
        if (editing) {
            ServerRepository repo = new ServerRepository(getContext());
            repo.updateServer(server);
        }
        else {
            ServerRepository repo = new ServerRepository(getContext());
            repo.addServer(server);
        }

        // Runs after the repository write and before the dialog closes.
        ConnectionSync.requestSync(getContext());

        completeAndDismiss(server);
    }

    /**
     * Looks for FTP servers on ports 21 and 990. Each callback with results appends rows through
     * addFoundServers unless the dialog has been dismissed. The scanner is not stored, so
     * onDismiss cannot cancel it; the dismissed flag alone filters its late results.
     */
    private void scanFtpNetwork() {
        NetworkScanner scanner = new NetworkScanner();

        int[] mdnsPorts = {21, 990};

        scanner.start(mdnsPorts, new FoundNewServersHandler() {

            @Override
            public void updateKnownServers(NbtInfo[] foundServers) {
                if (foundServers.length > 0 && !dismissed) {
                    addFoundServers(foundServers);
                }
            }
        });
    }

    /**
     * Redfish uses scanNetworkRedfish, and every other OS type uses scanNetwork with a context;
     * both keep the scanner for cancellation. Each non-empty callback rebuilds the list: the
     * searching row, footer and old rows are removed, then a row is added per result and a new
     * footer follows. The list therefore shows the latest callback's results instead of
     * accumulating them.
     */
    private void scanSmbNetwork() {
        if (osType == ServerInfo.OsType.Redfish) {
            NbtScanner scanner = new NbtScanner();
            scanner.scanNetworkRedfish(new FoundNewServersHandler() {

                @Override
                public void updateKnownServers(NbtInfo[] foundServers) {
                    if (foundServers.length > 0 && !dismissed) {
                        removeSearchingRow();
                        removeFooterView();
                        clearServerViews();

                        for (NbtInfo info : foundServers) {
                            addDiscoveredServerView(info);
                        }

                        addFooterView();
                    }
                }
            });

            this.scanner = scanner;
        }
        else {
            NbtScanner scanner = new NbtScanner();
            scanner.scanNetwork(getContext(), new FoundNewServersHandler() {

                @Override
                public void updateKnownServers(NbtInfo[] foundServers) {
                    if (foundServers.length > 0 && !dismissed) {
                        removeSearchingRow();
                        removeFooterView();
                        clearServerViews();

                        for (NbtInfo info : foundServers) {
                            addDiscoveredServerView(info);
                        }

                        addFooterView();
                    }
                }
            });

            this.scanner = scanner;
        }
    }

    /**
     * Works like scanFtpNetwork, but looks only for port 22.
     */
    private void scanSftpNetwork() {
        NetworkScanner scanner = new NetworkScanner();

        int[] mdnsPorts = {22};

        scanner.start(mdnsPorts, new FoundNewServersHandler() {

            @Override
            public void updateKnownServers(NbtInfo[] foundServers) {
                if (foundServers.length > 0 && !dismissed) {
                    addFoundServers(foundServers);
                }
            }
        });
    }

    /**
     * Lists every charset the runtime supports, in the name order of Charset.availableCharsets(),
     * with UTF-8 moved to the top. The stored SERVER_CHARSET, or UTF-8 when it is unset, is
     * checked. Matching compares canonical names, so a stored alias checks no entry.
     */
    private void showCharsetPicker() {
        ArrayList<ChoiceSheetFragment.Choice> items = new ArrayList<>();
        Map<String, String> extras = server.getExtras();
        String charsetName = extras.get("SERVER_CHARSET");

        if (charsetName == null || charsetName.isEmpty()) {
            charsetName = "UTF-8";
        }

        for (Charset charset : Charset.availableCharsets().values()) {
            ChoiceSheetFragment.Choice choice = new ChoiceSheetFragment.Choice();
            choice.setName(charset.displayName());
            choice.setValue(charset.name());

            choice.setChecked(charset.name().equals(charsetName));

            if (charset.name().equals("UTF-8")) {
                items.add(0, choice);
            }
            else {
                items.add(choice);
            }
        }

        ChoiceSheetFragment frag = new ChoiceSheetFragment();
        frag.setItems(items);
        frag.setType(101);

        frag.setListener((id, choice) -> {
            onCharsetPicked(extras, id, choice);
        });

        frag.show(getChildFragmentManager(), "ItemPickerFragment");
    }

    /**
     * Used for protocols without their own filler; only the name is restored.
     */
    private void fillNameField() {
        if (server == null) {
            return;
        }

        TextView nameField = (TextView)getView().findViewById(ViewIds2.nameField);
        nameField.setText(server.getName());
    }

    /**
     * Copies stored FTP settings into the form. Protocol, charset and port get defaults when
     * unset: plain, UTF-8, and a port of 21 for plain or explicit modes or 990 for implicit TLS.
     * An empty stored username or password leaves that field as laid out.
     */
    private void fillFtpFields() {
        if (server == null) {
            return;
        }

        Map<String, String> extras = server.getExtras();

        TextView hostField = (EditText)getView().findViewById(ViewIds2.hostField);
        String value = extras.get("HOST");
        // HOST is written even when null, which leaves the field empty. PATH below is written only
        // when present.
        hostField.setText(value);

        TextView nameField = (EditText)getView().findViewById(ViewIds2.nameField);
        nameField.setText(server.getName());

        value = extras.get("PATH");

        if (!Utils.isNullOrEmpty(value)) {
            TextView pathField = (EditText)getView().findViewById(ViewIds2.pathField);
            pathField.setText(value);
        }

        String protocol = extras.get("FTP_PROTOCOL");
        TextView protocolField = (TextView)getView().findViewById(ViewIds2.protocolField);

        // An unset or empty protocol is treated as plain in this local variable only, so the port
        // default below has a value to match; extras are not changed.
        if (protocol == null || protocol.isEmpty() || protocol.equals("FTP_PROTOCOL_PLAIN")) {
            protocolField.setText(ResourceIdsPrimary.ftpPlainLabel);
            protocol = "FTP_PROTOCOL_PLAIN";
        }
        else if (protocol.equals("FTP_PROTOCOL_REQUIRE_EXPLICIT_TLS")) {
            protocolField.setText(ResourceIdsPrimary.ftpExplicitTlsLabel);
        }
        else if (protocol.equals("FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS")) {
            protocolField.setText(ResourceIdsPrimary.ftpImplicitTlsLabel);
        }
        else if (protocol.equals("FTP_PROTOCOL_EXPLICIT_TLS_IF_AVAIL")) {
            protocolField.setText(ResourceIdsPrimary.ftpExplicitTlsIfAvailableLabel);
        }

        String rawName = extras.get("SERVER_CHARSET");
        String charsetName;

        if (rawName == null || rawName.isEmpty()) {
            charsetName = "UTF-8";
        }
        else {
            charsetName = rawName;
        }

        TextView charsetField = (TextView)getView().findViewById(ViewIds2.charsetField);
        charsetField.setText(charsetName);

        value = extras.get("SMB_SERVER_PORT");
        TextView portField = (EditText)getView().findViewById(ViewIds2.portField);

        if (!Utils.isNullOrEmpty(value)) {
            portField.setText(value);
        }
        else {
            // An unrecognized stored protocol matches neither branch, so the port field keeps its
            // layout value.
            if (protocol.equals("FTP_PROTOCOL_PLAIN") ||
                protocol.equals("FTP_PROTOCOL_EXPLICIT_TLS_IF_AVAIL") ||
                protocol.equals("FTP_PROTOCOL_REQUIRE_EXPLICIT_TLS")) {
                portField.setText("21");
            }
            else if (protocol.equals("FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS")) {
                portField.setText("990");
            }
        }

        value = extras.get("SMB_USER_NAME_KEY");
        if (value != null && !value.isEmpty()) {
            TextView usernameField = (EditText)getView().findViewById(ViewIds2.userField);
            usernameField.setText(value);
        }

        value = extras.get("SMB_PASSWORD_KEY");
        if (value != null && !value.isEmpty()) {
            TextView passwordField = (EditText)getView().findViewById(ViewIds2.passwordField);
            passwordField.setText(value);
        }
    }

    /**
     * Host and path are written only when non-empty. Blank stored values therefore keep what
     * onViewCreated put there, which for the host is an empty string.
     */
    private void fillNfsFields() {
        if (server == null) {
            return;
        }

        TextView nameField = (EditText)getView().findViewById(ViewIds2.nameField);
        nameField.setText(server.getName());

        Map<String, String> extras = server.getExtras();

        String host = extras.get("HOST");

        if (Utils.isNotEmpty(host)) {
            EditText hostField = (EditText)getView().findViewById(ViewIds2.nfsHostField);
            hostField.setText(host);
        }

        String path = extras.get("PATH");
        if (Utils.isNotEmpty(path)) {
            TextView pathField = (EditText)getView().findViewById(ViewIds2.pathField);
            pathField.setText(path);
        }
    }

    /**
     * The name is always replaced, but the URL field, which holds HOST for S3, is replaced only
     * when HOST is set. Otherwise it keeps the default endpoint that onViewCreated wrote.
     */
    private void fillS3Fields() {
        if (server == null) {
            return;
        }

        TextView nameField = (EditText)getView().findViewById(ViewIds2.nameField);
        nameField.setText(server.getName());

        Map<String, String> extras = server.getExtras();

        String host = extras.get("HOST");
        if (Utils.isNotEmpty(host)) {
            TextView hostField = (EditText)getView().findViewById(ViewIds2.urlField);
            hostField.setText(host);
        }

        String value = extras.get("SMB_USER_NAME_KEY");
        if (value != null && !value.isEmpty()) {
            TextView usernameField = (EditText)getView().findViewById(ViewIds2.userField);
            usernameField.setText(value);
        }

        value = extras.get("SMB_PASSWORD_KEY");
        if (value != null && !value.isEmpty()) {
            TextView passwordField = (EditText)getView().findViewById(ViewIds2.passwordField);
            passwordField.setText(value);
        }
    }

    /**
     * Works like fillFtpFields without the protocol. The port defaults to 22 and the charset to
     * UTF-8, and the key row shows only the file name of SFTP_KEY_PATH, or the no-key label when
     * none is stored.
     */
    private void fillSftpFields() {
        if (server == null) {
            return;
        }

        Map<String, String> extras = server.getExtras();

        TextView hostField = (EditText)getView().findViewById(ViewIds2.hostField);
        String value = extras.get("HOST");
        hostField.setText(value);

        TextView nameField = (EditText)getView().findViewById(ViewIds2.nameField);
        nameField.setText(server.getName());

        value = extras.get("PATH");

        if (!Utils.isNullOrEmpty(value)) {
            TextView pathField = (EditText)getView().findViewById(ViewIds2.pathField);
            pathField.setText(value);
        }

        String rawName = extras.get("SERVER_CHARSET");
        String charsetName;

        if (rawName == null || rawName.isEmpty()) {
            charsetName = "UTF-8";
        }
        else {
            charsetName = rawName;
        }

        TextView charsetField = (TextView)getView().findViewById(ViewIds2.charsetField);
        charsetField.setText(charsetName);

        value = extras.get("SMB_SERVER_PORT");
        TextView portField = (EditText)getView().findViewById(ViewIds2.portField);

        if (!Utils.isNullOrEmpty(value)) {
            portField.setText(value);
        }
        else {
            value = "22";
            portField.setText(value);
        }

        value = extras.get("SMB_USER_NAME_KEY");
        if (value != null && !value.isEmpty()) {
            TextView usernameField = (EditText)getView().findViewById(ViewIds2.userField);
            usernameField.setText(value);
        }

        value = extras.get("SMB_PASSWORD_KEY");
        if (value != null && !value.isEmpty()) {
            TextView passwordField = (EditText)getView().findViewById(ViewIds2.passwordField);
            passwordField.setText(value);
        }

        value = extras.get("SFTP_KEY_PATH");
        TextView keyPathField = (TextView)getView().findViewById(ViewIds2.keyPathField);

        if (value != null && !value.isEmpty()) {
            keyPathField.setText(Utils.getFileName(value));
        }
        else {
            keyPathField.setText(getResources().getText(ResourceIdsPrimary.noKeyFileLabel));
        }
    }

    /**
     * Writes the SMB-only options into the given server. That server may be this dialog's entry or
     * a new one from showServerMenu; either way, the current form's switch and credentials and
     * this dialog's osType are used. The switch is stored as "true" or "false".
     */
    private void saveSambaOptions(ServerInfo server) {
        Map<String, String> extras = server.getExtras();

        SwitchMaterial adminToggle = (SwitchMaterial)getView().findViewById(ViewIds2.adminSharesSwitch);
        String value = ((Boolean)adminToggle.isChecked()).toString();

        extras.put("SMB_SHOW_ADMIN_SHARES", value);

        TextView usernameField = (TextView)getView().findViewById(ViewIds2.userField);
        value = usernameField.getText().toString();
        if (value != null) {
            extras.put("SMB_USER_NAME_KEY", value);
        }

        TextView passwordField = (TextView)getView().findViewById(ViewIds2.passwordField);
        value = passwordField.getText().toString();
        if (value != null) {
            extras.put("SMB_PASSWORD_KEY", value);
        }

        // A null osType leaves SMB_SERVER_OS_TYPE untouched. An enum value not listed here is
        // stored as "unknown".
        if (osType != null) {
            String serverOsType = "unknown";

            if (osType.equals(ServerInfo.OsType.Windows)) {
                serverOsType = "windows";
            }
            else if (osType.equals(ServerInfo.OsType.Mac)) {
                serverOsType = "darwin";
            }
            else if (osType.equals(ServerInfo.OsType.Linux)) {
                serverOsType = "linux";
            }
            else if (osType.equals(ServerInfo.OsType.Unix)) {
                serverOsType = "unix";
            }
            else if (osType.equals(ServerInfo.OsType.Redfish)) {
                serverOsType = "redfish";
            }

            extras.put("SMB_SERVER_OS_TYPE", serverOsType);
        }

        server.setExtras(extras);
    }

    /**
     * Fills the SMB fields. Port and PATH are written only when stored, so the layout's values
     * remain otherwise. SMB_SHOW_ADMIN_SHARES turns the switch on only for a case-insensitive
     * "true".
     */
    private void fillSambaFields() {
        if (server == null) {
            return;
        }

        Map<String, String> extras = server.getExtras();

        TextView hostField = (EditText)getView().findViewById(ViewIds2.hostField);
        String value = extras.get("HOST");
        hostField.setText(value);

        TextView nameField = (EditText)getView().findViewById(ViewIds2.nameField);
        nameField.setText(server.getName());

        value = extras.get("PATH");

        if (!Utils.isNullOrEmpty(value)) {
            TextView pathField = (EditText)getView().findViewById(ViewIds2.pathField);
            pathField.setText(value);
        }

        value = extras.get("SMB_SERVER_PORT");

        if (!Utils.isNullOrEmpty(value)) {
            TextView portField = (EditText)getView().findViewById(ViewIds2.portField);
            portField.setText(value);
        }

        value = extras.get("SMB_SHOW_ADMIN_SHARES");
        if (value != null && !value.isEmpty()) {
            boolean adminShares = value.equalsIgnoreCase("true");
            SwitchMaterial adminToggle = (SwitchMaterial)getView().findViewById(ViewIds2.adminSharesSwitch);
            adminToggle.setChecked(adminShares);
        }

        value = extras.get("SMB_USER_NAME_KEY");
        if (value != null && !value.isEmpty()) {
            TextView usernameField = (EditText)getView().findViewById(ViewIds2.userField);
            usernameField.setText(value);
        }

        value = extras.get("SMB_PASSWORD_KEY");
        if (value != null && !value.isEmpty()) {
            TextView passwordField = (EditText)getView().findViewById(ViewIds2.passwordField);
            passwordField.setText(value);
        }
    }

    /**
     * The name defaults to "ownCloud" or "WebDAV" depending on protocol. The URL, already checked
     * in onSaveClicked, is stored as SERVER_URL, and the credentials are stored as typed.
     */
    private void saveWebdavFields(ServerInfo server) {
        EditText nameField = (EditText)getView().findViewById(ViewIds2.nameField);
        String name = nameField.getText().toString();

        if (Utils.isNullOrEmpty(name)) {
            if (server.getProtocol() == StorageProtocol.ProtocolTypeOwnCloud) {
                name = "ownCloud";
            }
            else {
                name = "WebDAV";
            }
        }

        server.setName(name);

        Map<String, String> extras = server.getExtras();

        TextView urlField = (EditText)getView().findViewById(ViewIds2.urlField);
        String value = urlField.getText().toString();
        extras.put("SERVER_URL", value);

        TextView usernameField = (TextView)getView().findViewById(ViewIds2.userField);
        extras.put("SMB_USER_NAME_KEY", usernameField.getText().toString());

        TextView passwordField = (TextView)getView().findViewById(ViewIds2.passwordField);
        extras.put("SMB_PASSWORD_KEY", passwordField.getText().toString());
    }

    private void fillWebdavFields() {
        if (server == null) {
            return;
        }

        TextView nameField = (EditText)getView().findViewById(ViewIds2.nameField);
        nameField.setText(server.getName());

        Map<String, String> extras = server.getExtras();

        // After the stored URL is restored, parseUrl runs on it so the scheme radio, host, port
        // and path fields agree with it.
        String value = extras.get("SERVER_URL");
        if (Utils.isNotEmpty(value)) {
            TextView urlField = (EditText)getView().findViewById(ViewIds2.urlField);
            urlField.setText(value);

            parseUrl(value);
        }

        value = extras.get("SMB_USER_NAME_KEY");
        if (value != null && !value.isEmpty()) {
            TextView usernameField = (EditText)getView().findViewById(ViewIds2.userField);
            usernameField.setText(value);
        }

        value = extras.get("SMB_PASSWORD_KEY");
        if (value != null && !value.isEmpty()) {
            TextView passwordField = (EditText)getView().findViewById(ViewIds2.passwordField);
            passwordField.setText(value);
        }
    }

    /**
     * Hides the key picker, shows the password hint and records normal logon in extras.
     */
    private void selectNormalLogon() {
        SegmentedGroup segmentedGroup = (SegmentedGroup)getView().findViewById(ViewIds2.logonGroup);
        segmentedGroup.check(ViewIds2.normalLogonRadio);

        View picker = getView().findViewById(ViewIds2.keyPickerRow);
        picker.setVisibility(View.GONE);

        TextView hintView = (TextView)getView().findViewById(ViewIds2.logonHint);
        hintView.setText(ResourceIdsPrimary.passwordLogonHint);

        server.getExtras().put("SFTP_LOGON_TYPE", "SFTP_LOGON_TYPE_NORMAL");
    }

    /**
     * Shows the key picker with the file name of any stored key path, or empty text when there is
     * none, switches the hint and records key logon. Switching back to normal logon does not clear
     * the stored key path.
     */
    private void selectKeyLogon() {
        SegmentedGroup segmentedGroup = (SegmentedGroup)getView().findViewById(ViewIds2.logonGroup);
        segmentedGroup.check(ViewIds2.keyLogonRadio);

        TextView statusTextView = (TextView)getView().findViewById(ViewIds2.keyPathField);
        statusTextView.setText(ResourceIdsPrimary.noKeyFileLabel);

        Map<String, String> extras = server.getExtras();

        String path = extras.get("SFTP_KEY_PATH");

        if (Utils.isNullOrEmpty(path)) {
            statusTextView.setText("");
        }
        else {
            String fileName = Utils.getFileName(path);
            statusTextView.setText(fileName);
        }

        View picker = getView().findViewById(ViewIds2.keyPickerRow);
        picker.setVisibility(View.VISIBLE);

        TextView hintView = (TextView)getView().findViewById(ViewIds2.logonHint);
        hintView.setText(ResourceIdsPrimary.keyLogonHint);

        server.getExtras().put("SFTP_LOGON_TYPE", "SFTP_LOGON_TYPE_KEY");
    }

    /**
     * Offers actions for a discovered host; the chosen action builds a new entry with a random
     * UUID. The port picks the protocol: 21 is plain FTP, 990 is FTP with implicit TLS, and 22 is
     * SFTP with normal logon. Any other port becomes SMB, with the form's SMB options and, for
     * Redfish, port 20445 preset. HOST is the computer name, or the IP when the name is empty;
     * with neither, the entry is not saved.
     */
    private void showServerMenu(NbtInfo info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(info.computerName);
        builder.setItems(DrawableIds.serverMenuItems, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ServerInfo server = new ServerInfo();
                server.setName(info.computerName);
                server.setId(UUID.randomUUID().toString());

                if (info.port == 21) {
                    server.setProtocol(StorageProtocol.ProtocolTypeFTP);
                    server.getExtras().put("FTP_PROTOCOL", "FTP_PROTOCOL_PLAIN");
                }
                else if (info.port == 990) {
                    server.setProtocol(StorageProtocol.ProtocolTypeFTP);
                    server.getExtras().put("FTP_PROTOCOL", "FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS");
                }
                else if (info.port == 22) {
                    server.setProtocol(StorageProtocol.ProtocolTypeSFTP);
                    server.getExtras().put("SFTP_LOGON_TYPE", "SFTP_LOGON_TYPE_NORMAL");
                }
                else {
                    server.setProtocol(StorageProtocol.ProtocolTypeSamba);
                    if (osType == ServerInfo.OsType.Redfish) {
                        server.getExtras().put("SMB_SERVER_PORT", "20445");
                    }

                    saveSambaOptions(server);
                }

                Map<String, String> extras = server.getExtras();

                if (!Utils.isNullOrEmpty(info.computerName)) {
                    extras.put("HOST", info.computerName);

                } else {
                    if (!Utils.isNullOrEmpty(info.ip)) {
                        extras.put("HOST", info.ip);

                    } else {
                        Utils.logDebug("lost hostname or ip");

                        return;
                    }
                }

                // Item 0 saves the entry as built, and item 1 first sets the user to "guest" with
                // an empty password. Any other item saves nothing. Saving here adds to the
                // repository and closes through completeAndDismiss, without the sync request that
                // onSaveClicked makes.
                if (which == 0) {
                    ServerRepository repo = new ServerRepository(getContext());
                    repo.addServer(server);

                    completeAndDismiss(server);
                }
                else if (which == 1) {
                    extras.put("SMB_USER_NAME_KEY", "guest");
                    extras.put("SMB_PASSWORD_KEY", "");

                    ServerRepository repo = new ServerRepository(getContext());
                    repo.addServer(server);

                    completeAndDismiss(server);
                }
            }
        });

        builder.setNegativeButton(ResourceIdsPrimary.cancelLabel, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Adds one SMB result row. The icon comes from the dialog-wide osType, with Unix sharing the
     * Linux icon, the title is the computer name and the detail is the IP. The row is recorded in
     * serverViews so the next callback can remove it.
     */
    private void addDiscoveredServerView(NbtInfo info) {
        TableLayout serverTable = (TableLayout)getView().findViewById(ViewIds2.serverTable);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View serverRow = inflater.inflate(StringIds.discoveredServerLayout, null);

        int iconId = ViewIds.serverIcon;

        if (osType != null) {
            if (osType.equals(ServerInfo.OsType.Windows)) {
                iconId = ViewIds.windowsServerIcon;
            }
            else if (osType.equals(ServerInfo.OsType.Mac)) {
                iconId = ViewIds.macServerIcon;
            }
            else if (osType.equals(ServerInfo.OsType.Linux)) {
                iconId = ViewIds.linuxServerIcon;
            }
            else if (osType.equals(ServerInfo.OsType.Unix)) {
                iconId = ViewIds.linuxServerIcon;
            }
            else if (osType.equals(ServerInfo.OsType.Redfish)) {
                iconId = ViewIds.redfishServerIcon;
            }
        }

        ImageView iconView = (ImageView)serverRow.findViewById(ViewIds2.serverIconView);
        iconView.setImageResource(iconId);

        TextView nameView = (TextView)serverRow.findViewById(ViewIds2.serverNameView);
        nameView.setText(info.computerName);

        TextView detailView = (TextView)serverRow.findViewById(ViewIds2.serverDetailView);
        detailView.setText(info.ip);

        serverRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showServerMenu(info);
            }

        });

        serverViews.add(serverRow);
        serverTable.addView(serverRow);
    }

    /**
     * Inflates a new footer on every call and remembers it, so removeFooterView always targets the
     * latest one.
     */
    private void addFooterView() {
        TableLayout serverTable = (TableLayout) getView().findViewById(ViewIds2.serverTable);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        footerView = inflater.inflate(StringIds.footerLayout, null);
        serverTable.addView(footerView);
    }

    /**
     * The row is not kept in a field; removeSearchingRow finds it again through
     * ViewIds2.searchingRow.
     */
    private void addSearchingRow() {
        TableLayout serverTable = (TableLayout)getView().findViewById(ViewIds2.serverTable);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View row = inflater.inflate(StringIds.searchingLayout, null);
        serverTable.addView(row);
    }

    /**
     * Shows the scan hint in the server table. It is not recorded in serverViews, so rescans leave
     * it in place.
     */
    private void addHintRow() {
        TableLayout serverTable = (TableLayout)getView().findViewById(ViewIds2.serverTable);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View serverRow = inflater.inflate(StringIds.hintLayout, null);

        TextView hintView = (TextView)serverRow.findViewById(ViewIds2.hintView);
        hintView.setText(ResourceIdsPrimary.serverScanHint);

        serverTable.addView(serverRow);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow() != null) {
            // The title feature has to be removed before the dialog receives content, since
            // requestFeature must precede setting content.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    /**
     * The saved server is restored first because the layout depends on its protocol. Only server
     * and editing are kept in the bundle; osType is not. A parcel that fails to read is logged,
     * and the server set by the caller is kept. A null server or an unlisted protocol gets the
     * default layout.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            editing = savedInstanceState.getBoolean("SAVED_STATE_INSTANCE_EDITING", editing);

            try {
                ServerInfo savedServer = savedInstanceState.getParcelable("SAVED_STATE_INSTANCE_SERVER_INFO");

                if (savedServer != null) {
                    server = savedServer;
                }
            }
            catch (Exception e) {
                Utils.logThrowable(e);
            }
        }

        if (server != null) {
            if (server.getProtocol().equals(StorageProtocol.ProtocolTypeSamba)) {
                return inflater.inflate(StringIds.sambaLayout, container, false);
            }
            else if (server.getProtocol().equals(StorageProtocol.ProtocolTypeWebdav) || server.getProtocol().equals(StorageProtocol.ProtocolTypeOwnCloud)) {
                return inflater.inflate(StringIds.webdavLayout, container, false);
            }
            else if (server.getProtocol().equals(StorageProtocol.ProtocolTypeFTP)) {
                return inflater.inflate(StringIds.ftpLayout, container, false);
            }
            else if (server.getProtocol().equals(StorageProtocol.ProtocolTypeSFTP)) {
                return inflater.inflate(StringIds.sftpLayout, container, false);
            }
            else if (server.getProtocol().equals(StorageProtocol.ProtocolTypeS3)) {
                return inflater.inflate(StringIds.s3Layout, container, false);
            }
            else if (server.getProtocol().equals(StorageProtocol.ProtocolTypeNfs)) {
                return inflater.inflate(StringIds.nfsLayout, container, false);
            }
            else {
                return inflater.inflate(StringIds.defaultLayout, container, false);
            }
        }
        else {
            return inflater.inflate(StringIds.defaultLayout, container, false);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        // Marks the dialog closed for any scan callback still to come, then cancels the SMB scan,
        // the only scanner held in a field.
        dismissed = true;
        NbtScanner scanner = this.scanner;

        if (scanner != null) {
            scanner.cancelScan();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Exceptions while writing the bundle, including those from super, are logged rather than
        // thrown. The server is written only when set; otherwise onCreateView keeps whatever the
        // caller assigned.
        try {
            outState.putBoolean("SAVED_STATE_INSTANCE_EDITING", editing);
            if (server != null) {
                outState.putParcelable("SAVED_STATE_INSTANCE_SERVER_INFO", server);
            }

            super.onSaveInstanceState(outState);
        }
        catch (Exception e) {
            Utils.logThrowable(e);
        }
    }

    /**
     * Wires the shared buttons first, then the protocol-specific controls, and finally fills
     * stored values when editing or starts discovery when creating. server must already be set,
     * because its protocol is read here without a null check.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();

        ImageButton closeButton = (ImageButton)view.findViewById(ViewIds2.closeButton);

        // Hidden on TV or tablet, though the click listener below is still attached to it.
        if (AppHelper.isTvOrTablet(context)) {
            closeButton.setVisibility(View.GONE);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ImageButton saveButton = (ImageButton)view.findViewById(ViewIds2.saveButton);

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });

        // FTP only. When both TLS radios exist, their clicks go to onTlsRadioChecked. The stored
        // version is applied at once, which writes SETTING_FTP_TLS_VER even for a new entry, and
        // any value other than the 1.3 one selects 1.2.
        if (server.getProtocol().equals(StorageProtocol.ProtocolTypeFTP)) {
            RadioButton tls12Radio = (RadioButton)getView().findViewById(ViewIds2.tls12Radio);
            RadioButton tls13Radio = (RadioButton)getView().findViewById(ViewIds2.tls13Radio);

            if (tls12Radio != null && tls13Radio != null) {
                tls12Radio.setOnClickListener((tlsView) -> {
                    onTls12Clicked(tlsView);
                });

                tls13Radio.setOnClickListener((tlsView) -> {
                    onTls13Clicked(tlsView);
                });
            }

            String tlsVer = server.getExtras().get("SETTING_FTP_TLS_VER");

            if (tlsVer == null || tlsVer.isEmpty()) {
                selectTls12();
            }
            else {
                if (tlsVer.equals("SETTING_FTP_TLS_VER_1_3")) {
                    selectTls13();
                }
                else {
                    selectTls12();
                }
            }

            TextView protocolField = (TextView)view.findViewById(ViewIds2.protocolField);
            protocolField.setOnClickListener((protocolView) -> {
                onProtocolClicked(protocolView);
            });

            TextView charsetField = (TextView)view.findViewById(ViewIds2.charsetField);
            charsetField.setOnClickListener((charsetView) -> {
                onCharsetClicked(charsetView);
            });

            // Passive is the default for an unset value. The initial check happens before the
            // listener is attached, so opening the dialog does not write FTP_PASSIVE_MODE.
            SegmentedGroup passiveGroup = (SegmentedGroup)view.findViewById(ViewIds2.passiveGroup);
            String value = server.getExtras().get("FTP_PASSIVE_MODE");

            if (value == null || value.isEmpty()) {
                passiveGroup.check(ViewIds2.passiveRadio);
            }
            else {
                if (value.equalsIgnoreCase("true")) {
                    passiveGroup.check(ViewIds2.passiveRadio);
                }
                else {
                    passiveGroup.check(ViewIds2.activeRadio);
                }
            }

            passiveGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Any checked id other than the active radio counts as passive.
                    if (checkedId == ViewIds2.activeRadio) {
                        selectActiveMode();
                    }
                    else {
                        selectPassiveMode();
                    }
                }
            });
        }
        else if (server.getProtocol().equals(StorageProtocol.ProtocolTypeSFTP)) {
            TextView charsetField = (TextView)view.findViewById(ViewIds2.charsetField);
            charsetField.setOnClickListener((charsetView) -> {
                onSftpCharsetClicked(charsetView);
            });

            // The initial logon selection runs before the listener is attached and does write
            // SFTP_LOGON_TYPE. Only the stored key value selects key logon.
            SegmentedGroup logonGroup = (SegmentedGroup)view.findViewById(ViewIds2.logonGroup);
            String value = server.getExtras().get("SFTP_LOGON_TYPE");

            if (value == null || value.isEmpty()) {
                selectNormalLogon();
            }
            else {
                if (value.equals("SFTP_LOGON_TYPE_KEY")) {
                    selectKeyLogon();
                }
                else {
                    selectNormalLogon();
                }
            }

            logonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == ViewIds2.keyLogonRadio) {
                        selectKeyLogon();
                    }
                    else {
                        selectNormalLogon();
                    }
                }
            });

            // The key path text also serves as the button that opens the file picker.
            TextView statusTextView = (TextView)view.findViewById(ViewIds2.keyPathField);

            if (statusTextView != null) {
                statusTextView.setOnClickListener((statusView) -> {
                    openKeyPicker(statusTextView, statusView);
                });
            }
        }
        else if (server.getProtocol().equals(StorageProtocol.ProtocolTypeWebdav)) {
            // WebDAV only; ownCloud gets the same layout but none of these URL listeners. While
            // focused, the URL field is parsed into the parts; while a part is focused, its edits
            // rebuild the URL; and the scheme radios rebuild it on click.
            EditText urlField = (EditText)view.findViewById(ViewIds2.urlField);

            urlField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        urlField.addTextChangedListener(urlParseWatcher);
                    }
                    else {
                        urlField.removeTextChangedListener(urlParseWatcher);
                    }
                }

            });

            RadioButton httpButton = (RadioButton)view.findViewById(ViewIds2.httpRadio);
            httpButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    updateUrlPreview();
                }
            });

            RadioButton httpsButton = (RadioButton)view.findViewById(ViewIds2.httpsRadio);
            httpsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    updateUrlPreview();
                }
            });

            EditText hostField = (EditText)view.findViewById(ViewIds2.hostField);
            hostField.setOnFocusChangeListener(previewFocusListener);

            EditText portField = (EditText)view.findViewById(ViewIds2.portField);
            portField.setOnFocusChangeListener(previewFocusListener);

            EditText pathField = (EditText)view.findViewById(ViewIds2.pathField);
            pathField.setOnFocusChangeListener(previewFocusListener);
        }
        else if (server.getProtocol().equals(StorageProtocol.ProtocolTypeS3)) {
            EditText urlField = (EditText)view.findViewById(ViewIds2.urlField);
            // S3 and NFS set their defaults here, before filling. When editing, the fill methods
            // replace them wherever stored values exist.
            urlField.setText("https://s3.amazonaws.com");

            EditText nameField = (EditText)view.findViewById(ViewIds2.nameField);
            nameField.setText("S3");
        }
        else if (server.getProtocol().equals(StorageProtocol.ProtocolTypeNfs)) {
            EditText nfsHostField = (EditText)view.findViewById(ViewIds2.nfsHostField);
            nfsHostField.setText("");

            EditText nameField = (EditText)view.findViewById(ViewIds2.nameField);
            nameField.setText("");
        }

        // Editing fills the form from extras per protocol, using only the name for other
        // protocols. For Samba it adds a footer row but starts no scan.
        if (editing) {
            TextView titleLabel = (TextView)view.findViewById(ViewIds2.titleView);

            if (titleLabel != null) {
                titleLabel.setText(ResourceIdsPrimary.editServerTitle);
            }

            if (server.getProtocol().equals(StorageProtocol.ProtocolTypeSamba)) {
                fillSambaFields();
            }
            else if (server.getProtocol().equals(StorageProtocol.ProtocolTypeFTP)) {
                fillFtpFields();
            }
            else if (server.getProtocol().equals(StorageProtocol.ProtocolTypeSFTP)) {
                fillSftpFields();
            }
            else if (server.getProtocol().equals(StorageProtocol.ProtocolTypeWebdav) || server.getProtocol().equals(StorageProtocol.ProtocolTypeOwnCloud)) {
                fillWebdavFields();
            }
            else if (server.getProtocol().equals(StorageProtocol.ProtocolTypeS3)) {
                fillS3Fields();
            }
            else if (server.getProtocol().equals(StorageProtocol.ProtocolTypeNfs)) {
                fillNfsFields();
            }
            else {
                fillNameField();
            }

            if (server.getProtocol().equals(StorageProtocol.ProtocolTypeSamba)) {
                addFooterView();
            }
        }
        else {
            // Creating: discovery starts only when enabled in preferences. Samba adds a hint row
            // and a searching row, which the first non-empty result removes, and presets port
            // 20445 for Redfish. FTP and SFTP scans append rows without a searching row.
            if (server.getProtocol().equals(StorageProtocol.ProtocolTypeSamba)) {
                addHintRow();

                if (osType == ServerInfo.OsType.Redfish) {
                    EditText portField = (EditText)view.findViewById(ViewIds2.portField);
                    portField.setText("20445");
                }

                if (AppPreferences.isNetworkDiscoveryEnabled(getContext())) {
                    addSearchingRow();
                    scanSmbNetwork();
                }
            }
            else if (server.getProtocol().equals(StorageProtocol.ProtocolTypeFTP)) {
                if (AppPreferences.isNetworkDiscoveryEnabled(getContext())) {
                    scanFtpNetwork();
                }
            }
            else if (server.getProtocol().equals(StorageProtocol.ProtocolTypeSFTP)) {
                if (AppPreferences.isNetworkDiscoveryEnabled(getContext())) {
                    scanSftpNetwork();
                }
            }
        }
    }

}
