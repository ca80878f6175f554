/*
 * Shows general settings in a dialog with no title bar. onCreateDialog drops the title bar,
 * onCreateView inflates the layout and swaps a GeneralPreferences fragment into its container
 * through the child fragment manager, and onViewCreated wires the close button to dismiss the
 * dialog, hiding the button on TV or tablet. GeneralPreferences only loads the general preference
 * XML, so every value is read and written by the preference framework with no extra handling here.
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

import app.common.ResourceXml;
import app.common.ViewIds2;
import app.common.StringIds;

import app.prefs.AppHelper;

public class GeneralSettingsDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        if( dialog.getWindow() != null ){
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(StringIds.generalSettingsDialog, container,false);

        GeneralPreferences preferences = new GeneralPreferences();

        // replace keeps one preference fragment in the container, and the commit runs
        // asynchronously after this method returns.
        getChildFragmentManager().beginTransaction()
                .replace(ViewIds2.generalSettingsContainer, preferences)
                .commit();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageButton closeButton = view.findViewById(ViewIds2.generalSettingsCloseButton);

        // On TV or tablet the button is hidden, but its listener is still attached below.
        if (AppHelper.isTvOrTablet(getContext())) {
            closeButton.setVisibility(View.GONE);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public static class GeneralPreferences extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(ResourceXml.generalPreferences);
        }
    }
}
