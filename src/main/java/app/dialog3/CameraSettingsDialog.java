/*
 * Shows camera settings in a dialog with no title bar, with a nested preference fragment inside
 * it. onCreateView inflates the layout and places a CameraPreferences instance into its container
 * through the child fragment manager. onViewCreated wires the close button, which is hidden on TV
 * or tablet. CameraPreferences loads the camera preference XML and shows the chosen output folder
 * as a summary. It handles two keyed clicks: one opens slideshow settings, and the other opens a
 * folder picker whose result is saved under CAMERA_OUTPUT_LOCATION and shown at once.
 */
package app.dialog3;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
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

import app.common.ResourceXml;
import app.common.StorageProtocol;
import app.common.ViewIds2;
import app.common.StringIds;
import app.common.ResourceIdsSecondary;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import app.prefs.AppPreferences;
import app.prefs.AppHelper;

import java.io.File;

import app.storage.ServerRepository;

import app.dialogs.FileListDialog;

import app.gallery.SlideshowSettingsFragment;

public class CameraSettingsDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Window features must be requested before the dialog's content is set, so the title bar
        // is dropped here rather than after the view exists. The null check skips this when the
        // dialog has no window.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        if( dialog.getWindow() != null ){
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment framework adds the returned view to
        // container itself.
        View view = inflater.inflate(StringIds.cameraSettingsDialog, container,false);

        CameraPreferences preferences = new CameraPreferences();

        // replace keeps a single preference fragment in the container. commit is asynchronous, so
        // the preferences appear after this method returns.
        getChildFragmentManager().beginTransaction()
                .replace(ViewIds2.cameraSettingsContainer, preferences)
                .commit();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageButton closeButton = view.findViewById(ViewIds2.cameraSettingsCloseButton);

        // The listener below is still set when the button is hidden, so it takes effect if the
        // visibility is changed later.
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

    public static class CameraPreferences extends PreferenceFragmentCompat {

        /**
         * The summary shows the path saved under CAMERA_OUTPUT_LOCATION, a key separate from the
         * preference key. With nothing saved, it falls back to the public DCIM folder, but only if
         * that folder exists. Otherwise the summary from the XML stays.
         */
        private void updateCameraOutputSummary(){
            PreferenceScreen p = findPreference("camera_output_location");
            if( p == null ){
                return;
            }else{
                String v = AppPreferences.getStringPref(requireContext(), "CAMERA_OUTPUT_LOCATION");
                if( v == null ){
                    File m = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    if(m.exists()){
                        p.setSummary(m.getPath());
                    }
                }else{
                    p.setSummary(v);
                }
            }
        }

        /**
         * Describes the root of external storage as a local folder on the internal-storage server
         * record, so FileListDialog starts browsing there. The pick callback saves the chosen path
         * and writes it straight into the summary, without reading the preference back.
         */
        private void pickCameraOutputLocation(){
            ServerInfo serverInfo = (new ServerRepository(getContext()))
                    .getServerInfo("Local~InternalStorage");

            File m = Environment.getExternalStorageDirectory();

            Metadata metadata = new Metadata();
            metadata.setName(m.getName());
            metadata.setRawPath(m.getPath());
            metadata.setFolder(true);
            metadata.setProtocolType(StorageProtocol.ProtocolTypeLocal);
            metadata.setServerId(serverInfo.getId());

            FileListDialog fd = new FileListDialog();
            fd.setServerInfo(serverInfo);
            fd.setMetadata(metadata);
            fd.setListener(new FileListDialog.PickListener() {
                @Override
                public void onFilePicked(ServerInfo serverInfo, Metadata metadata) {
                    // requireContext throws if the fragment is no longer attached when the pick is
                    // delivered.
                    AppPreferences.putStringPref(requireContext(),
                            "CAMERA_OUTPUT_LOCATION",
                            metadata.getPath());

                    PreferenceScreen p = findPreference("camera_output_location");
                    if( p != null ){
                        p.setSummary(metadata.getPath());
                    }
                }
            });

            // Shown on the child fragment manager, so the picker's lifetime follows this
            // preference fragment.
            fd.show(getChildFragmentManager(), "FolderPickerFragment");
        }

        private void showSlideshowSettings(){
            SlideshowSettingsFragment settings = new SlideshowSettingsFragment();
            // Smaller displays get STYLE_NORMAL with the settings theme. Large displays keep the
            // fragment's own style.
            if( !AppHelper.isLargeDisplay(getContext()) ){
                settings.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.settingsDialogTheme);
            }
            settings.show(getChildFragmentManager(), "SlideshowSettingsFragment");
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The XML must be loaded first, because findPreference returns null until the entries
            // exist.
            addPreferencesFromResource(ResourceXml.cameraPreferences);

            updateCameraOutputSummary();
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // Returning true marks these two keys as handled, so the superclass never sees them.
            // Any other key falls through to the default handling.
            if( "slideshow_settings".equals(preference.getKey()) ){
                showSlideshowSettings();

                return true;
            }else if( "camera_output_location".equals(preference.getKey()) ){
                pickCameraOutputLocation();

                return true;
            }

            return super.onPreferenceTreeClick(preference);
        }
    }
}
