/*
 * Displays video settings in a dialog. onCreateView inflates the frame and places a
 * VideoPreferenceFragment in its container, which loads its entries from the videoPreferences XML;
 * the close button dismisses. No state or listener is kept here.
 */
package app.dialog3;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import app.common.LayoutIds;
import app.common.ResourceXml;
import app.common.ViewIds2;

import app.prefs.AppHelper;

public class VideoSettingsDialog extends DialogFragment {

    public VideoSettingsDialog() {
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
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
        View view = inflater.inflate(LayoutIds.videoSettingsDialog, container, false);

        // set the preference fragment
        VideoPreferenceFragment preferenceFragment = new VideoPreferenceFragment();
        // replace swaps out any previous child, so each view creation gets a fresh preference
        // fragment; the commit runs asynchronously after this method returns.
        getChildFragmentManager().beginTransaction().replace(ViewIds2.videoSettingsContainer, preferenceFragment).commit();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageButton closeButton = view.findViewById(ViewIds2.videoSettingsCloseButton);
        // hide close button on TV or tablet
        if (AppHelper.isTvOrTablet(getContext())) {
            // Hidden on TV or tablet; the click listener below is still attached to the hidden
            // button.
            closeButton.setVisibility(View.GONE);
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Static and public with an empty constructor so the fragment manager can recreate it.
     */
    public static class VideoPreferenceFragment extends PreferenceFragmentCompat {

        public VideoPreferenceFragment() {
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The preference library reads and writes these entries itself; nothing here observes
            // changes or reports them to a caller.
            addPreferencesFromResource(ResourceXml.videoPreferences);
        }
    }
}
