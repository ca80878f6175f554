/*
 * Shows text settings in a dialog and tells a caller whether anything was changed. onCreateView
 * inflates the frame and swaps in a TextPreferenceFragment. That fragment loads the preference XML
 * and keeps the summaries of its two picker-backed entries, text encoding and font size, in step
 * with AppPreferences. Choosing a value in either ChoiceSheetFragment stores it, refreshes the
 * summary and sets the fragment's changed flag. The close button then passes that flag to the
 * optional TextChangeListener before dismissing.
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
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.common.LayoutIds;
import app.common.ResourceXml;
import app.common.ViewIds2;

import app.dialogs.ChoiceSheetFragment;

import app.prefs.AppHelper;
import app.prefs.AppPreferences;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;

public class TextSettingsDialog extends DialogFragment {
    /**
     * Kept so the close button can read the changed flag; it holds the instance created by the
     * latest onCreateView.
     */
    private TextPreferenceFragment preferenceFragment;
    /**
     * Optional and set through setChangeListener before showing. As a plain field it is null again
     * in a dialog the framework rebuilds, and then no report is made.
     */
    private TextChangeListener changeListener;

    /**
     * Receives true when a picker choice was saved during this fragment's life, false otherwise.
     */
    public interface TextChangeListener {
        void onChanged(boolean changed);
    }

    public TextSettingsDialog() {
    }

    public void setChangeListener(TextChangeListener changeListener) {
        this.changeListener = changeListener;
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
        View view = inflater.inflate(LayoutIds.textSettingsDialog, container, false);

        // set the preference fragment
        preferenceFragment = new TextPreferenceFragment();
        // replace drops any child already in the container, so a recreated view gets a new
        // TextPreferenceFragment with changed back to false. The commit is asynchronous, so the
        // preferences are built after this method returns.
        getChildFragmentManager().beginTransaction().replace(ViewIds2.textSettingsContainer, preferenceFragment).commit();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageButton closeButton = view.findViewById(ViewIds2.textSettingsCloseButton);
        // hide close button on TV or tablet
        if (AppHelper.isTvOrTablet(getContext())) {
            closeButton.setVisibility(View.GONE);
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // report whether any setting was changed
                if (changeListener != null) {
                    // The flag is true after any save, including picking the value that was
                    // already stored.
                    changeListener.onChanged(preferenceFragment.getChanged());
                }
                dismiss();
            }
        });
    }

    public static class TextPreferenceFragment extends PreferenceFragmentCompat {
        /**
         * Set true by either picker's listener and never reset within one fragment instance.
         */
        private boolean changed = false;

        public TextPreferenceFragment() {
        }

        private void updateEncodingSummary() {
            // The key text_encoding must name a PreferenceScreen in the XML or the cast throws,
            // while a missing key only skips the update. A stored null shows Automatic, and the
            // literal Automatic saved by the picker shows the same text.
            PreferenceScreen encodingPref = (PreferenceScreen) findPreference("text_encoding");
            if (encodingPref == null) {
                return;
            }
            String selectedValue = AppPreferences.getStringPref(getContext(), "TEXT_ENCODING");
            if (selectedValue == null) {
                encodingPref.setSummary("Automatic");
            } else {
                encodingPref.setSummary(selectedValue);
            }
        }

        private void updateFontSizeSummary() {
            // Same pattern for font_size: with no stored value the summary shows 16, the same
            // default the picker checks.
            PreferenceScreen fontSizePref = (PreferenceScreen) findPreference("font_size");
            if (fontSizePref == null) {
                return;
            }
            String selectedValue = AppPreferences.getStringPref(getContext(), "FONT_SIZE");
            if (selectedValue == null) {
                fontSizePref.setSummary(String.valueOf(16));
            } else {
                fontSizePref.setSummary(selectedValue);
            }
        }

        public boolean getChanged() {
            return changed;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The summaries are filled once after the XML loads, and again by each picker listener
            // after a save.
            addPreferencesFromResource(ResourceXml.textPreferences);

            updateEncodingSummary();
            updateFontSizeSummary();
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // open the matching picker
            if ("text_encoding".equals(preference.getKey())) {
                showEncodingPicker();
                return true;
            } else if ("font_size".equals(preference.getKey())) {
                showFontSizePicker();
                return true;
            }
            return super.onPreferenceTreeClick(preference);
        }

        private void showEncodingPicker() {
            // text encoding picker
            ArrayList<ChoiceSheetFragment.Choice> choices = new ArrayList<>();
            // add automatic option
            String encoding = AppPreferences.getStringPref(getContext(), "TEXT_ENCODING");
            ChoiceSheetFragment.Choice autoChoice = new ChoiceSheetFragment.Choice();
            autoChoice.setName("Automatic");
            autoChoice.setValue("Automatic");
            if (encoding == null || "Automatic".equals(encoding)) {
                autoChoice.setChecked(true);
            }
            choices.add(autoChoice);

            // add all available charsets, marking the current one
            Collection<Charset> availableEncodings = Charset.availableCharsets().values();
            for (Charset charset : availableEncodings) {
                ChoiceSheetFragment.Choice choice = new ChoiceSheetFragment.Choice();
                choice.setName(charset.displayName());
                choice.setValue(charset.name());
                if (charset.name().equals(encoding)) {
                    choice.setChecked(true);
                }
                choices.add(choice);
            }

            // picker listener
            ChoiceSheetFragment.ChoiceListener listener = new ChoiceSheetFragment.ChoiceListener() {
                @Override
                public void onChoiceSelected(int pos, ChoiceSheetFragment.Choice choice) {
                    // A null choice means nothing was picked; nothing is saved and changed keeps
                    // its value.
                    if (choice == null) {
                        return;
                    }

                    // save the settings value
                    changed = true;
                    String choiceValue = (String) choice.getValue();
                    // Picking the first row stores the literal Automatic rather than null.
                    AppPreferences.putStringPref(getContext(), "TEXT_ENCODING", choiceValue);

                    // update summary with new value
                    updateEncodingSummary();
                }
            };

            // show item picker
            ChoiceSheetFragment sheet = new ChoiceSheetFragment();
            sheet.setItems(choices);
            sheet.setType(101);
            sheet.setListener(listener);
            // This sheet goes on the child fragment manager with type 101, while the font sheet
            // uses the parent manager with type 102.
            sheet.show(getChildFragmentManager(), "ItemPickerFragment");
        }

        private void showFontSizePicker() {
            // font size picker
            ArrayList<ChoiceSheetFragment.Choice> choices = new ArrayList<>();

            // current selected size
            String currentSize = AppPreferences.getStringPref(getContext(), "FONT_SIZE");
            if (currentSize == null) {
                currentSize = String.valueOf(16);
            }
            // add font sizes: 8 to 40
            int size = 8;
            while (size <= 40) {
                ChoiceSheetFragment.Choice choice = new ChoiceSheetFragment.Choice();
                String sizeName = String.valueOf(size);
                choice.setName(sizeName);
                choice.setValue(sizeName);
                if (currentSize.equals(sizeName)) {
                    choice.setChecked(true);
                }
                choices.add(choice);
                size += 2;
            }

            // picker listener
            ChoiceSheetFragment.ChoiceListener listener = new ChoiceSheetFragment.ChoiceListener() {
                @Override
                public void onChoiceSelected(int pos, ChoiceSheetFragment.Choice choice) {

                    // save the settings value
                    changed = true;
                    String choiceValue = (String) choice.getValue();
                    // requireContext throws if the fragment is detached when the callback arrives.
                    AppPreferences.putStringPref(requireContext(), "FONT_SIZE", choiceValue);

                    // update summary with new value
                    updateFontSizeSummary();
                }
            };

            // show item picker
            ChoiceSheetFragment sheet = new ChoiceSheetFragment();
            sheet.setItems(choices);
            sheet.setType(102);
            sheet.setListener(listener);
            sheet.show(getParentFragmentManager(), "ItemPickerFragment");
        }
    }
}
