/*
 * Shows storage settings in a dialog with no title bar and a nested StoragePreferences fragment,
 * and keeps the enabled state of UsbMonitorActivity in step with the detect_usb_drive preference.
 * onViewCreated records that preference, and onDismiss compares it with the current value,
 * toggling the component through PackageManager only when it differs. StoragePreferences fills in
 * summaries at creation: the max cache size label, both cache sizes measured on background tasks,
 * and the nearby-receive folder. Clicks on either cache entry ask for confirmation before
 * clearing, and the receive-location entry opens a folder picker whose choice is saved under
 * NEARBY_RECEIVE_LOCATION.
 */
package app.dialog3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.common.ResourceXml;
import app.common.StorageProtocol;
import app.common.ViewIds2;
import app.common.StringIds;
import app.common.ResourceIdsPrimary;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.fileexplorer.ui.UsbMonitorActivity;

import app.prefs.AppPreferences;
import app.prefs.CacheSizeUtils;
import app.prefs.AppHelper;
import app.util.Utils;
import app.prefs.BackgroundTasks;

import app.dialogs.FileListDialog;

import java.io.File;

import app.storage.ServerRepository;

public class StorageSettingsDialog extends DialogFragment {
    /**
     * Holds the detect_usb_drive value as read in onViewCreated, and is only compared again in
     * onDismiss.
     */
    private boolean wasEnabled;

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
        View view = inflater.inflate(StringIds.storageSettingsDialog, container,false);

        StoragePreferences preferences = new StoragePreferences();

        getChildFragmentManager().beginTransaction()
                .replace(ViewIds2.storageSettingsContainer, preferences)
                .commit();

        return view;
    }

    /**
     * Sets UsbMonitorActivity's enabled state at package level. DONT_KILL_APP keeps the running
     * process alive while the state changes. With no context the call does nothing, so the
     * component keeps its previous state.
     */
    private void setUsbMonitorEnabled(boolean enabled){
        Context context = getContext();
        if( context == null ){
            return;
        }
        PackageManager pm = context.getPackageManager();
        // true maps to the explicit ENABLED state rather than DEFAULT, so the manifest's declared
        // state no longer applies after the first change.
        int state = enabled? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName usbMonitorName = new ComponentName(context, UsbMonitorActivity.class);
        pm.setComponentEnabledSetting(usbMonitorName,
                state,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Snapshot taken when the view is built. On close it is compared with the current value,
        // so the component state is rewritten only if the user toggled it. Any close applies the
        // change, also back or a tap outside where the close button is hidden.
        wasEnabled = AppPreferences.getBooleanPref(getContext(), "detect_usb_drive");

        ImageButton closeButton = view.findViewById(ViewIds2.storageSettingsCloseButton);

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

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Example: false at open and true now calls setUsbMonitorEnabled(true). true at both ends
        // makes no PackageManager call.
        final boolean nowEnabled = AppPreferences.getBooleanPref(getContext(),
                "detect_usb_drive");
        if (wasEnabled != nowEnabled) {
            setUsbMonitorEnabled(nowEnabled);
        }
        super.onDismiss(dialog);
    }

    public static class StoragePreferences extends PreferenceFragmentCompat {

        /**
         * Runs for every preference change while it is registered, but only max_cache_size
         * refreshes a summary.
         */
        private void onCacheSizeChanged(SharedPreferences sharedPreferences, String key){
            if( key.equals("max_cache_size") ){
                updateMaxCacheSummary();
            }
        }

        /**
         * Positive-button handler of the thumbnail dialog: it clears the external cache and then
         * re-measures it in the background. Any exception is logged and swallowed, and the cleared
         * toast is shown either way.
         */
        private void clearThumbCache(DialogInterface dialog, int which){
            try{
                CacheSizeUtils.clearExternalCache(getContext());
                updateThumbCacheSize();
            }catch(Exception e){
                Utils.logThrowable(e);
            }
            Toast.makeText(getActivity(), getResources().getString(ResourceIdsPrimary.cacheCleared), Toast.LENGTH_SHORT).show();
        }

        /**
         * Opens FileListDialog at the root of external storage on the local internal-storage
         * server record. The chosen folder path is saved under NEARBY_RECEIVE_LOCATION and written
         * into the entry's summary at once.
         */
        private void pickNearbyReceiveLocation(){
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
                    AppPreferences.putStringPref(getContext(),
                            "NEARBY_RECEIVE_LOCATION",
                            metadata.getPath());

                    findPreference("nearby_receive_location").setSummary(metadata.getPath());

                }
            });

            fd.show(getChildFragmentManager(), "FolderPickerFragment");
        }

        private void updateMaxCacheSummary(){
            // Stored values are megabyte counts held as strings, defaulting to 1024 when unset.
            // For example, "2048" becomes "2 GB", and the text of Integer.MAX_VALUE becomes the
            // unlimited label.
            String size = getPreferenceManager().getSharedPreferences().getString("max_cache_size", "1024");
            if( size.equals("2147483647") ){
                size = getString(ResourceIdsPrimary.unlimited);
            }else if( size.equals("1024") ){
                size = "1 GB";
            }else if( size.equals("2048") ){
                size = "2 GB";
            }else if( size.equals("4096") ){
                size = "4 GB";
            }else{
                // Any other value stays in megabytes, so "8192" is shown as "8192 MB" rather than
                // "8 GB".
                size = size + " MB";
            }

            findPreference("max_cache_size").setSummary(size);
        }

        private void updateNearbyReceiveSummary(){

            // With no saved path, the summary falls back to the public Downloads folder, but only
            // if it exists. Otherwise the XML summary stays.
            String titlePath = AppPreferences.getStringPref(getContext(), "NEARBY_RECEIVE_LOCATION");
            if(titlePath == null){
                File m = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if(m.exists()){
                    findPreference("nearby_receive_location").setSummary(m.getPath());
                }
            }else{
                findPreference("nearby_receive_location").setSummary(titlePath);
            }

        }

        /**
         * Measures the internal cache off the calling thread. size is a field of the callback so
         * that the value written in runInBackground is the one onComplete formats into the
         * clear_cache summary.
         */
        private void updateCacheSize(){
            BackgroundTasks.runTask(new BackgroundTasks.Callback() {
                long size = 0;

                @Override
                public void onComplete() {
                    // The dialog may have closed while the size was measured.
                    if (!isAdded()) {
                        return;
                    }
                    String size2display = Utils.formatFileSize(size);
                    Utils.logDebug("Finished Caculating Cache: "+size2display);
                    // The resource string is a format whose argument is the formatted size text.
                    String summary = String.format(getResources().getString(ResourceIdsPrimary.cacheSizeFormat), size2display);
                    findPreference("clear_cache").setSummary(summary);
                }

                @Override
                public void runInBackground() {
                    Utils.logDebug("Caculating cache size in background....");
                    size = CacheSizeUtils.getInternalCacheSize(getContext());
                }
            });
        }

        /**
         * Same pattern as updateCacheSize, but it measures the external cache and writes to the
         * clear_thumb_cache summary. It also runs again after that cache is cleared.
         */
        private void updateThumbCacheSize(){
            BackgroundTasks.runTask(new BackgroundTasks.Callback() {
                long size = 0;

                @Override
                public void onComplete() {
                    // The dialog may have closed while the size was measured.
                    if (!isAdded()) {
                        return;
                    }
                    String size2display = Utils.formatFileSize(size);
                    Utils.logDebug("Finished Caculating Thumbnail Cache: "+size2display);
                    String summary = String.format(getResources().getString(ResourceIdsPrimary.cacheSizeFormat), size2display);
                    findPreference("clear_thumb_cache").setSummary(summary);
                }

                @Override
                public void runInBackground() {
                    Utils.logDebug("Caculating cache size in background....");
                    size = CacheSizeUtils.getExternalCacheSize(getContext());
                }
            });
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Loaded first, since every summary update below finds its entry with findPreference.
            addPreferencesFromResource(ResourceXml.storagePreferences);

            updateMaxCacheSummary();
            // Both size updates only start background tasks, so those summaries fill in after this
            // method returns.
            updateThumbCacheSize();
            updateCacheSize();
            updateNearbyReceiveSummary();

            // Forwards changes to onCacheSizeChanged, so picking a new max size rewrites its
            // summary while the screen is open.
            SharedPreferences.OnSharedPreferenceChangeListener listener = (sp, key) -> {
                onCacheSizeChanged(sp, key);
            };

            SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
            // When the screen has no backing SharedPreferences, no listener is registered and the
            // max size summary stays as first set.
            if(sp != null){
                sp.registerOnSharedPreferenceChangeListener(listener);
            }
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            if( "clear_thumb_cache".equals(preference.getKey()) ){
                // Clearing happens only through the positive button. Cancel has no listener and
                // just closes the prompt.
                AlertDialog clearThumbCacheDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(ResourceIdsPrimary.clearCacheTitle)
                        .setMessage(ResourceIdsPrimary.clearThumbnailCacheMessage)
                        .setPositiveButton(ResourceIdsPrimary.ok, (di, i) -> {clearThumbCache(di, i);})
                        .setNegativeButton(ResourceIdsPrimary.cancel, null)
                        .create();

                clearThumbCacheDialog.show();

                return true;
            }else if( "clear_cache".equals(preference.getKey()) ){
                // Same flow as the thumbnail entry, but for the internal cache, with the handler
                // written inline: clear, re-measure through updateCacheSize, log any exception,
                // then show the toast.
                AlertDialog clearCacheDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(ResourceIdsPrimary.clearCacheTitle)
                        .setMessage(ResourceIdsPrimary.clearCacheMessage)
                        .setPositiveButton(ResourceIdsPrimary.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try{
                                    CacheSizeUtils.clearInternalCache(getContext());
                                    updateCacheSize();
                                }catch(Exception e){
                                    Utils.logThrowable(e);
                                }
                                Toast.makeText(getActivity(), getResources().getString(ResourceIdsPrimary.cacheCleared), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(ResourceIdsPrimary.cancel, null)
                        .create();

                clearCacheDialog.show();

                return true;
            }else if( "nearby_receive_location".equals(preference.getKey()) ){
                pickNearbyReceiveLocation();

                return true;
            }

            // Keys not handled above get the superclass's default handling.
            return super.onPreferenceTreeClick(preference);
        }
    }
}
