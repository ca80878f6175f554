/*
 * Shows a dialog that configures and toggles an FTP server and an HTTP server, which share one
 * username, password, home directory and local IP. When the view is created it fills the fields
 * from stored preferences, decrypting the stored password. It also sets the toggle button by
 * whether FtpServerController reports a running server. Pressing the toggle does one of two
 * things: it validates the inputs, saves them, starts FTP then HTTP and shows both URLs, or it
 * stops both servers. The password is decrypted on load and encrypted on save with the same
 * encryptionKey value, so the two steps must stay in step.
 */
package app.home;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.common.ColorIds;
import app.common.ResourceIdsPrimary;
import app.common.StringIds;
import app.common.ViewIds2;
import app.dialogs.SourcePickerFragment;
import app.ftp.FtpServerController;
import app.ftp.SingleUserManager;
import app.prefs.AppHelper;
import app.prefs.AppPreferences;
import app.prefs.DesCipher;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.IOException;

import org.apache.ftpserver.ftplet.FtpException;

public class ServerSettingsFragment extends DialogFragment
{
    /**
     * Assigned in onViewCreated; the click handlers that read these fields only run after that.
     */
    private EditText usernameField, passwordField, ftpPortField, httpPortField;
    private TextView httpUrlView, ftpUrlView, homePathField;
    private ImageButton browseButton;
    private Button toggleButton;


    /**
     * requireView throws if the fragment has no view, so this only works while the view exists.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(this.requireView().getWindowToken(), 0);
        }
    }


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The title bar is removed here because window features must be requested before the
        // dialog's content is set.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null)
        {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        // Passing false leaves attaching the inflated view to the fragment framework.
        return inflater.inflate(StringIds.serverSettingsLayout,
                container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Setup close button
        ImageButton closeButton = view.findViewById(ViewIds2.closeButton);
        closeButton.setOnClickListener(this::closeDialog);

        // Initialize UI components
        usernameField = view.findViewById(ViewIds2.usernameInput);
        passwordField = view.findViewById(ViewIds2.passwordInput);
        ftpPortField = view.findViewById(ViewIds2.ftpPortInput);
        httpPortField = view.findViewById(ViewIds2.httpPortInput);
        homePathField = view.findViewById(ViewIds2.homePathInput);
        browseButton = view.findViewById(ViewIds2.browseButton);
        ftpUrlView = view.findViewById(ViewIds2.ftpUrlText);
        httpUrlView = view.findViewById(ViewIds2.httpUrlText);
        toggleButton = view.findViewById(ViewIds2.toggleButton);

        // Load values from preferences
        String usernameStr = AppPreferences.getStringPref(getContext(), "BSERV_USERNAME_KEY");
        // Each stored value fills its field only when present; otherwise the field keeps the text
        // from the layout.
        if (usernameStr != null) {
            usernameField.setText(usernameStr);
        }

        String passwordStr = AppPreferences.getStringPref(getContext(), "BSERV_PASSWD_KEY");
        if (passwordStr != null)
        {
            // Decrypt password
            String decrypted = DesCipher.decrypt(passwordStr, encryptionKey());
            // The key must match the one startServers uses when it encrypts the password before
            // saving it.
            passwordField.setText(decrypted);
        }

        String ftpPortStr = AppPreferences.getStringPref(getContext(), "BSERV_FTP_PORT_KEY");
        if (ftpPortStr != null) {
            try {
                ftpPortField.setText(ftpPortStr);
            } catch (Exception ignored) {}
        }

        String httpPortStr = AppPreferences.getStringPref(getContext(), "BSERV_HTTP_PORT_KEY");
        if (httpPortStr != null) {
            try {
                httpPortField.setText(httpPortStr);
            } catch (Exception ignored) {}
        }

        String homePath = AppPreferences.getStringPref(getContext(), "BSERV_HOME_PATH_KEY");
        if (homePath != null) {
            homePathField.setText(homePath);
        } else {
            // With no saved home path, the field shows SingleUserManager's default when that is
            // non-null.
            String defaultHomePath = SingleUserManager.getDefaultHomeDirectory();
            if (defaultHomePath != null) {
                homePathField.setText(defaultHomePath);
            }
        }

        // Browse button
        browseButton.setOnClickListener(this::showLocationPicker);

        // Update toggle button text
        View serverStatusView = view.findViewById(ViewIds2.serverStatusView);
        // Only the FTP controller's state sets the toggle's label and color and the status view's
        // visibility; the HTTP server's state is not checked.
        FtpServerController controller = FtpServerController.getInstance();
        if (controller.isRunning()) {
            toggleButton.setText(ResourceIdsPrimary.stopServerLabel);
            toggleButton.setBackgroundColor(getResources().getColor(android.R.color.holo_red_dark));
            serverStatusView.setVisibility(View.VISIBLE);
        } else {
            toggleButton.setText(ResourceIdsPrimary.startServerLabel);
            toggleButton.setBackgroundColor(getResources().getColor(ColorIds.colorDefault));
            serverStatusView.setVisibility(View.GONE);
        }

        // Toggle button (Start/Stop)
        toggleButton.setOnClickListener(this::onToggleClicked);
    }

    private void closeDialog(View v)
    {
        dismiss();
    }

    private void showLocationPicker(View v)
    {
        SourcePickerFragment picker = new SourcePickerFragment();
        // Restricts the picker to local locations; the chosen path replaces the field text but is
        // saved only when the servers start.
        picker.showLocal = true;
        picker.showExternalStorage = false;
        picker.showCameraRoll = false;
        picker.showFavorites = false;
        picker.showServers = false;
        picker.showRecents = false;

        picker.title = getString(ResourceIdsPrimary.homePathPickerTitle);
        picker.setListener((ServerInfo sourceServer, Metadata selected) ->
        {
            String path = selected.getPath();
            homePathField.setText(path);
        });

        picker.show(getParentFragmentManager(), "LocationPickerFragment");
    }


    private void onToggleClicked(View v)
    {
        hideKeyboard();

        FtpServerController controller = FtpServerController.getInstance();
        // Only the FTP server's state picks start or stop; startServers stops FTP again if HTTP
        // fails, which keeps this check meaningful for both servers.
        if (!controller.isRunning())
        {
            startServers();
        } else
        {
            stopServers();
        }
    }

    /**
     * Joins two constant parts into the key used to decrypt the stored password in onViewCreated
     * and to encrypt it in startServers.
     */
    private String encryptionKey() {
        return "KEY_PART_1" + "KEY_PART_2";
    }


    private void startServers()
    {
        // Valid ports are 1 to 65535: "8080" passes, while "0", "70000" or "abc" throw, show the
        // invalid-port dialog and return before anything is saved or started.
        int ftpPort = 0;
        try {
            String ftpPortStr = ftpPortField.getText().toString();
            ftpPort = Integer.parseInt(ftpPortStr);
            if (ftpPort <= 0 || ftpPort > 65535)
            {
                throw new Exception("Wrong port");
            }

        }
        catch (Exception ex)
        {
            try {
                // If showing the resource-based dialog throws, a plain dialog shows that
                // exception's message instead.
                Utils.showDialogResAsync(getContext(), ResourceIdsPrimary.errorTitle, ResourceIdsPrimary.invalidPortMessage);
            } catch (Exception ex2) {
                Utils.showDialogAsync(requireContext(), getString(ResourceIdsPrimary.errorTitle), ex2.getMessage());
            }
            return;
        }

        // Same range, dialogs and early return as the FTP port check.
        int httpPort = 0;
        try {
            String httpPortStr = httpPortField.getText().toString();
            httpPort = Integer.parseInt(httpPortStr);
            if (httpPort <= 0 || httpPort > 65535) {
                throw new Exception("Wrong port");
            }

        } catch (Exception ex) {
            try {
                Utils.showDialogResAsync(getContext(), ResourceIdsPrimary.errorTitle, ResourceIdsPrimary.invalidPortMessage);
            } catch (Exception ex2) {
                Utils.showDialogAsync(requireContext(), getString(ResourceIdsPrimary.errorTitle), ex2.getMessage());
            }
            return;
        }

        try
        {
            String username = usernameField.getText().toString();
            if (username == null) {
                username = "";
            }

            String password = passwordField.getText().toString();
            // The typed password is encrypted here; the empty-username check below can still clear
            // both the plain and the encrypted form.
            String encryptedPassword = DesCipher.encrypt(password, encryptionKey());
            if (password == null) {
                password = "";
            }

            if (encryptedPassword == null) {
                encryptedPassword = "";
            }

            // With an empty username, an empty password is saved and passed to both servers, and
            // the password field is cleared to match.
            if (Utils.isNullOrEmpty(username))
            {
                password = "";
                encryptedPassword = "";
                passwordField.setText(password);
            }

            String homePath = homePathField.getText().toString();
            // An empty home path ends here with an error dialog, before any preference is written.
            if (Utils.isNullOrEmpty(homePath))
            {
                Utils.showDialogResAsync(requireContext(), ResourceIdsPrimary.errorTitle, ResourceIdsPrimary.emptyHomePathMessage);
                return;
            }

            // Save settings
            AppPreferences.putStringPref(getContext(), "BSERV_USERNAME_KEY", username);
            AppPreferences.putStringPref(getContext(), "BSERV_PASSWD_KEY", encryptedPassword);
            AppPreferences.putStringPref(getContext(), "BSERV_HOME_PATH_KEY", homePath);
            AppPreferences.putStringPref(getContext(), "BSERV_FTP_PORT_KEY", String.valueOf(ftpPort));
            AppPreferences.putStringPref(getContext(), "BSERV_HTTP_PORT_KEY", String.valueOf(httpPort));

            // Start FTP server
            try {
                FtpServerController controller = FtpServerController.getInstance();
                // The servers get the plain password; only the encrypted form is stored. An
                // FtpException shows its message and returns before the HTTP server is tried.
                controller.startServer(ftpPort, homePath, username, password);
            } catch (FtpException ex) {
                Utils.showDialogAsync(requireContext(), getString(ResourceIdsPrimary.errorTitle), ex.getMessage());
                return;
            }

            // Start HTTP server
            try {
                com.alrinex.fileexplorer.httpd.ExplorerHttpServer.start(getContext(), username, password, httpPort, homePath);
            } catch (IOException ex) {
                // Stops the FTP server started just above, so a failed HTTP start does not leave
                // only FTP running, which the toggle would still show as running.
                FtpServerController.getInstance().stopServer();
                Utils.showDialogAsync(requireContext(), getString(ResourceIdsPrimary.errorTitle), ex.getMessage());
                return;
            }

            String ipAddress = AppHelper.getLocalIpAddress(this.getActivity());
            String ftpUrl = "ftp://" + ipAddress + ":" + ftpPort;
            ftpUrlView.setText(ftpUrl);

            String httpUrl = AppHelper.getLocalIpAddress(this.getActivity());
            String httpUrlText = "http://" + httpUrl + ":" + httpPort;
            httpUrlView.setText(httpUrlText);

            toggleButton.setText(ResourceIdsPrimary.stopServerLabel);
            toggleButton.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));

            View serverStatusView = getView().findViewById(ViewIds2.serverStatusView);
            serverStatusView.setVisibility(View.VISIBLE);


            return;
        }
        catch(Exception ex)
        {
            // Catches anything else thrown in this block, such as from encryption or a preference
            // write, and shows its message.
            Utils.showDialogAsync(requireContext(), getString(ResourceIdsPrimary.errorTitle), ex.getMessage());
        }
    }


    private void stopServers()
    {
        // Stop FTP server
        try
        {
            // Each stop has its own try, so a failure stopping FTP is logged and the HTTP server
            // is still stopped.
            FtpServerController controller = FtpServerController.getInstance();
            controller.stopServer();
        } catch (Exception ex)
        {
            Utils.logThrowable(ex);
        }

        // Stop HTTP server
        try {
            com.alrinex.fileexplorer.httpd.ExplorerHttpServer.stopServer();
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }

        // Update UI
        toggleButton.setText(ResourceIdsPrimary.startServerLabel);
        toggleButton.setBackgroundColor(getResources().getColor(ColorIds.colorDefault));

        View serverStatusView = getView().findViewById(ViewIds2.serverStatusView);
        serverStatusView.setVisibility(View.GONE);
    }
}
