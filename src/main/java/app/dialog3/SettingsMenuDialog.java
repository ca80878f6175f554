/*
 * Presents a settings menu whose rows each open another dialog or the help page. onViewCreated
 * wires each row of the inflated layout to a private method. Every dialog-opening method creates a
 * fresh fragment, applies the small-screen style when the display is not large, and shows it on
 * the parent fragment manager, so the new dialog sits beside this menu rather than inside it. The
 * help row leaves the app through a view intent instead.
 */
package app.dialog3;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.about.AboutDialogFragment;
import app.common.LayoutIds;
import app.common.ResourceIdsSecondary;
import app.common.ViewIds2;

import app.prefs.AppHelper;

import app.util.Utils;

public class SettingsMenuDialog extends DialogFragment {

    /**
     * Empty public constructor used by the fragment manager when it recreates this dialog.
     */
    public SettingsMenuDialog() {
    }

    private void showAboutDialog() {
        // Each tap builds a new fragment instance; no existing dialog is looked up by tag before
        // showing.
        AboutDialogFragment fragment = new AboutDialogFragment();
        // dialog style for smaller screens
        if (!AppHelper.isLargeDisplay(getContext())) {
            // setStyle must run before show so the style applies when the dialog is built.
            fragment.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.smallScreenDialog);
        }
        fragment.show(getParentFragmentManager(), "AboutFragment");
    }

    /**
     * Opens GeneralSettingsDialog, tagged ConnSettingFragment; it is reached from the
     * connectionSettingsItem row.
     */
    private void showConnSettingsDialog() {
        DialogFragment settingFragment = new GeneralSettingsDialog();
        // dialog style for smaller screens
        if (!AppHelper.isLargeDisplay(getContext())) {
            settingFragment.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.smallScreenDialog);
        }
        settingFragment.show(getParentFragmentManager(), "ConnSettingFragment");
    }

    private void showFileManagerSettings() {
        // Opens StorageSettingsDialog; it is reached from the fileManagerSettingsItem row.
        DialogFragment settingsFragment = new StorageSettingsDialog();
        // dialog style for smaller screens
        if (!AppHelper.isLargeDisplay(getContext())) {
            settingsFragment.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.smallScreenDialog);
        }
        settingsFragment.show(getParentFragmentManager(), "FileManagerSettingsFragment");
    }

    private void showImageSettings() {
        // Opens CameraSettingsDialog; it is reached from the imageSettingsItem row.
        DialogFragment settingsFragment = new CameraSettingsDialog();
        // dialog style for smaller screens
        if (!AppHelper.isLargeDisplay(getContext())) {
            settingsFragment.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.smallScreenDialog);
        }
        settingsFragment.show(getParentFragmentManager(), "ImageSettingFragment");
    }

    private void showTextSettings() {
        // No change listener is set on TextSettingsDialog here, so its close button reports
        // nothing back to this menu.
        DialogFragment settingsFragment = new TextSettingsDialog();
        // dialog style for smaller screens
        if (!AppHelper.isLargeDisplay(getContext())) {
            settingsFragment.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.smallScreenDialog);
        }
        settingsFragment.show(getParentFragmentManager(), "TextSettingFragment");
    }

    private void openHelpPage() {
        // The address is the site base from AppHelper followed by a fixed help path, so the base
        // has to come without a trailing slash to avoid a doubled separator.
        String url = AppHelper.getWebsiteUrl(getActivity()) + "/example-app/help/android/help_android.html";
        Uri uriUrl = Uri.parse(url);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(intent);
        } catch (Exception ex) {
            // startActivity throws ActivityNotFoundException when no app can handle the view
            // intent; it is logged, and the tap has no other effect.
            Utils.logThrowable(ex);
        }
    }

    private void showVideoSettings() {
        // display video settings page
        DialogFragment videoFragment = new VideoSettingsDialog();
        // dialog style for smaller screens
        if (!AppHelper.isLargeDisplay(getContext())) {
            // Same small-screen style rule as the other settings dialogs.
            videoFragment.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.smallScreenDialog);
        }
        videoFragment.show(getParentFragmentManager(), "VideoSettingFragment");
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Hide the default title bar
        if (dialog.getWindow() != null) {
            // The feature must be requested before the dialog's content is set, which is why it
            // happens here rather than in onViewCreated.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.settingsMenuDialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();

        ImageButton closeButton = view.findViewById(ViewIds2.settingsCloseButton);
        // hide close button on TV or tablet
        if (AppHelper.isTvOrTablet(context)) {
            // Hidden on TV or tablet; unlike ConnectionTypeDialog, no text label is shown in its
            // place.
            closeButton.setVisibility(View.GONE);
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // options buttons
        view.findViewById(ViewIds2.fileManagerSettingsItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFileManagerSettings();
            }
        });
        // Each row id must exist in the settingsMenuDialog layout; otherwise findViewById returns
        // null and setOnClickListener throws a NullPointerException.
        view.findViewById(ViewIds2.imageSettingsItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImageSettings();
            }
        });
        view.findViewById(ViewIds2.videoSettingsItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVideoSettings();
            }
        });
        view.findViewById(ViewIds2.textSettingsItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTextSettings();
            }
        });
        view.findViewById(ViewIds2.connectionSettingsItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConnSettingsDialog();
            }
        });
        view.findViewById(ViewIds2.helpItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHelpPage();
            }
        });
        view.findViewById(ViewIds2.aboutItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAboutDialog();
            }
        });
    }
}
