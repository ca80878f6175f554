/*
 * Shows the slideshow preferences in a titleless dialog that hosts a nested
 * PreferenceFragmentCompat. When the dialog is dismissed it calls a CompleteListener, so the
 * caller can restart with the new values. The inner fragment labels the interval choices with a
 * seconds suffix. It keeps the interval summary current through a shared-preferences listener
 * registered in onViewCreated and removed in onDestroy.
 */
package app.gallery;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import app.common.ResourceIdsPrimary;
import app.common.ResourceXml;
import app.common.StringIds;
import app.common.ViewIds2;
import app.prefs.AppHelper;

public class SlideshowSettingsFragment extends DialogFragment {
    /**
     * Optional; without it, dismissing the dialog triggers nothing further.
     */
    private CompleteListener listener;

    public void setCompleteListener(CompleteListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // requestFeature must run before the window's content is set, which is why it is done
            // here rather than in onCreateView.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(StringIds.slideshowSettingsLayout, container, false);

        SlideshowPreferenceFragment prefsFragment = new SlideshowPreferenceFragment();
        FragmentManager fragmentManager = getChildFragmentManager();
        // The preference screen is a child fragment, so it is inflated into this dialog's
        // container and goes away with the dialog.
        fragmentManager.beginTransaction().replace(ViewIds2.settingsContainer, prefsFragment).commit();

        return view;
    }

    /**
     * Runs on every dismissal, whichever way it happens, so the caller is always told to restart.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onComplete();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageButton closeButton = view.findViewById(ViewIds2.closeSettingsButton);
        // On TV or tablet layouts the close button is hidden, though its click listener is still
        // attached.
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

    public interface CompleteListener {
        void onComplete();
    }

    public static class SlideshowPreferenceFragment extends PreferenceFragmentCompat {
        private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = null;

        /**
         * Builds the display entries from the stored values: an entry value "5" becomes "5"
         * followed by the seconds label. The summary shows the saved value with the same suffix,
         * using "3" when nothing is saved, the same default SlideshowFragment reads.
         */
        private void updateIntervalEntries() {
            ListPreference intervalPreference = findPreference("slideshow_interval");
            if (intervalPreference == null) {
                return;
            }

            CharSequence[] entryValues = intervalPreference.getEntryValues();
            CharSequence[] entrySummaries = new CharSequence[entryValues.length];
            for (int i = 0; i < entryValues.length; i++) {
                entrySummaries[i] = String.format("%s %s", entryValues[i], getString(ResourceIdsPrimary.secondsLabel));
            }
            intervalPreference.setEntries(entrySummaries);

            // Update summary
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            String seconds = prefs.getString("slideshow_interval", "3");
            intervalPreference.setSummary(String.format("%s %s", seconds, getString(ResourceIdsPrimary.secondsLabel)));
        }

        private void updateIntervalSummary() {
            ListPreference intervalPreference = findPreference("slideshow_interval");
            if (intervalPreference == null) {
                return;
            }

            // The change listener can fire while the fragment is not attached, when getResources
            // would throw, so this is checked first.
            if (!isAdded()) {
                return;
            }

            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            String seconds = prefs.getString("slideshow_interval", "3");
            String format = getResources().getString(ResourceIdsPrimary.secondsLabel);
            intervalPreference.setSummary(seconds + " " + format);
        }

        /**
         * Other keys such as slideshow_shuffle or slideshow_repeat change nothing on screen.
         */
        private void onIntervalPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("slideshow_interval")) {
                updateIntervalSummary();
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(ResourceXml.slideshowPreferences);
        }

        /**
         * Removes the listener added in onViewCreated. The null check covers a fragment destroyed
         * before its view was created.
         */
        @Override
        public void onDestroy() {
            if (preferenceListener != null) {
                getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
            }
            super.onDestroy();
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            updateIntervalEntries();

            // Kept in a field so that the same instance can be unregistered in onDestroy.
            preferenceListener = (prefs, key) -> onIntervalPreferenceChanged(prefs, key);
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
        }
    }
}
