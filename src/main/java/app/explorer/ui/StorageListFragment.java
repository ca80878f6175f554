/*
 * Shows the device's storage places as a grid or list of folder tiles: the main storage, each
 * external volume, a few public folders, the sync folder, four media store groups and the trash.
 * buildStorageItems makes the list that the adapter shows, and a tap opens a FolderListFragment
 * for the chosen item on the parent fragment manager. Volume changes come through a storage volume
 * callback from Android R on, or through media broadcasts on earlier versions, and both rebuild
 * the list. Background work progress is shown in the toolbar, and a long press offers to empty the
 * trash on every volume. Receivers and observers are set up in onCreate and onViewCreated and
 * released in onDestroy.
 */
package app.explorer.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.WorkInfo;

import app.common.AppConstants;
import app.common.R;
import app.common.StorageProtocol;

import app.about.MainActivity;
import app.backup2.BackupScheduler;
import app.backup2.SyncListFragment;
import app.client.MetadataHelper;
import app.prefs.AppHelper;
import app.prefs.AppPreferences;
import app.prefs.BackgroundTasks;
import app.prefs.StoragePaths;
import app.prefs.StorageVolumes;
import app.storage.ServerRepository;
import app.sync.SyncPaths;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class StorageListFragment extends Fragment
{
    /**
     * Gets a new layout manager and has the adapter set on it again each time the layout type or
     * the configuration changes.
     */
    private RecyclerView recyclerView;
    /**
     * Created once in onViewCreated, then fed a new list by reloadItems whenever volumes change.
     */
    private FileListAdapter adapter;
    /**
     * Grid is the default until onCreate reads a saved value from the LAYOUT_TYPE preference.
     */
    private AppConstants.LayoutType layoutType = AppConstants.LayoutType.GRID_LAYOUT_MANAGER;
    /**
     * Gives both the live work updates observed from onCreate and the current work state read once
     * in onViewCreated.
     */
    private BackupScheduler workObserver;
    /**
     * This same list goes to the adapter, and the click handler indexes it by adapter position, so
     * both must always refer to the list from the last build.
     */
    private List<Metadata> items;
    /**
     * Used only before Android R. It stays null when unregistered, so registerUsbReceiver can tell
     * whether it is already registered.
     */
    private BroadcastReceiver usbReceiver;
    private BroadcastReceiver trashReceiver;
    /**
     * Used only from Android R on, in place of usbReceiver.
     */
    private StorageManager.StorageVolumeCallback storageCallback;

    /**
     * Builds the tiles in a fixed order: main storage, each external volume, Downloads, DCIM,
     * Pictures, the sync folder, images, videos, music, documents and last the trash. Adapter
     * positions follow this order, so a tap at position 0 always opens the main storage.
     */
    private List<Metadata> buildStorageItems()
    {
        Context context = requireContext();
        List<Metadata> items = new ArrayList<>();

        if(true)
        {
            File mainStoragePath = Environment.getExternalStorageDirectory();
            Metadata mainStorageItem = Metadata.createLocal(mainStoragePath.getPath(), true);
            mainStorageItem.setName("MainStorage");
            mainStorageItem.setModifiedTime(mainStoragePath.lastModified());
            items.add(mainStorageItem);
        }

        if(true)
        {
            // Every mounted external volume, keyed by its volume id. An empty map adds no volume
            // tiles.
            Map<String, File> externalStorageVolumes = StorageVolumes.getExternalVolumes(context);
            for(Map.Entry<String, File> volume: externalStorageVolumes.entrySet())
            {
                String volumeId = volume.getKey();
                File externalPath = volume.getValue();
                Metadata externalStorageMetadata = Metadata.createLocal(volume.getValue().getPath(), true);
                // The volume id is used to look up the platform StorageVolume, which supplies the
                // label shown as the tile name.
                StorageVolume storageVolume = StorageVolumes.findVolume(context, volumeId);
                String volumeName = StorageVolumes.getVolumeLabel(context, storageVolume);

                // The volume id is stored as the server id, so a tap can look up the matching
                // ServerInfo through ServerRepository.
                externalStorageMetadata.setServerId(volumeId);
                externalStorageMetadata.setName(volumeName);
                // Before Android R the volume is marked as external storage, so openFolder later
                // takes its folder metadata from the file client's root. From R on it is treated
                // as a plain local path and opened as it is.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                {
                    externalStorageMetadata.setProtocolType(StorageProtocol.ProtocolTypeExternalStorage);
                }
                else
                {
                    externalStorageMetadata.setProtocolType(StorageProtocol.ProtocolTypeLocal);
                }

                externalStorageMetadata.setModifiedTime(externalPath.lastModified());
                items.add(externalStorageMetadata);
            }
        }

        if(true)
        {
            if(true)
            {
                File downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                Metadata metadata = Metadata.createLocal(downloadPath.getPath(), true);
                metadata.setModifiedTime(downloadPath.lastModified());
                items.add(metadata);
            }

            if(true)
            {
                File dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                Metadata metadata = Metadata.createLocal(dcimPath.getPath(), true);
                metadata.setModifiedTime(dcimPath.lastModified());
                items.add(metadata);
            }

            if(true)
            {
                File picturesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                Metadata metadata = Metadata.createLocal(picturesPath.getPath(), true);
                metadata.setModifiedTime(picturesPath.lastModified());
                items.add(metadata);
            }

            if(true)
            {
                // The sync directory is listed even if it does not exist yet. openFolder creates
                // it on first open.
                File backupPath = new File(SyncPaths.getSyncDir());
                Metadata metadata = Metadata.createLocal(backupPath.getPath(), true);
                metadata.setModifiedTime(backupPath.lastModified());
                items.add(metadata);
            }
        }

        // Media store
        if(true)
        {
            items.add(createMediaStoreItem("MEDIA_STORE_IMAGES"));
            items.add(createMediaStoreItem("MEDIA_STORE_VIDEOS"));
            items.add(createMediaStoreItem("MEDIA_STORE_AUDIOS"));
            items.add(createMediaStoreItem("MEDIA_STORE_DOCUMENTS"));
        }

        if(true)
        {
            Metadata metadata = new Metadata();
            // The trash is not a real path. It uses the internal storage server id and a marker
            // raw path, which refreshTrashItem later searches for to find this tile's position.
            metadata.setServerId("Local~InternalStorage");
            metadata.setProtocolType(StorageProtocol.ProtocolTypeLocal);
            metadata.setName(getString(R.string.trash));
            metadata.setRawPath("$Owlfiles Trash ID$");
            metadata.setFolder(true);
            items.add(metadata);
        }

        return items;
    }

    /**
     * Sends each non-null WorkInfo to updateWorkStatus. The observer is tied to this fragment and
     * removed in onDestroy.
     */
    private void observeWork(Context context)
    {
        workObserver.observeWork(this, new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo)
            {
                if(workInfo != null)
                {
                    updateWorkStatus(workInfo);
                }
            }
        });
    }

    /**
     * Opens the tapped item by adding a FolderListFragment on top of this one. The metadata key
     * serves as both the fragment tag and the back stack name, so Back returns here.
     */
    private void openFolder(ServerInfo serverInfo, Metadata metadata)
    {
        // Create the sync folder if it is the one being opened and doesn't exist yet.
        if(isInternalRoot(metadata))
        {
            File backupPath = new File(SyncPaths.getSyncDir());
            // mkdir creates only the last part of the path, so this works only if the parent of
            // the sync directory already exists.
            if(!backupPath.exists())
            {
                backupPath.mkdir();
            }
        }

        // For external storage, the folder metadata is fetched for the server.
        FolderListFragment fragment = new FolderListFragment();
        fragment.serverInfo = serverInfo;
        if(StorageProtocol.ProtocolTypeExternalStorage.equals(serverInfo.getProtocol()))
        {
            // External storage items are replaced by the root metadata from the server's file
            // client. All other items are passed through unchanged.
            fragment.folderMetadata = (Metadata) MetadataHelper.getFileClient(requireContext(), serverInfo).getRoot().data;
        }
        else
        {
            fragment.folderMetadata = metadata;
        }
        String tag = AppHelper.metadataKey(metadata);
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        // add is used instead of replace, so this fragment stays under the new one and keeps its
        // state.
        transaction.add(R.id.fragment_container, fragment, tag);
        transaction.setReorderingAllowed(true);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    private void registerStorageCallback(Context context)
    {
        // Only the ejecting, unmounted and mounted states rebuild the list. These string values
        // match the platform's Environment MEDIA_* state constants, and any other state is
        // ignored.
        storageCallback = new StorageManager.StorageVolumeCallback() {
            @Override
            public void onStateChanged(@NonNull StorageVolume volume)
            {
                String state = volume.getState();
                switch(state)
                {
                    case "ejecting":
                    case "unmounted":
                    case "mounted":
                        reloadItems();
                        break;
                }
            }
        };
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        // The main executor runs the callback on the UI thread, which reloadItems needs because it
        // updates the adapter.
        sm.registerStorageVolumeCallback(context.getMainExecutor(), storageCallback);
    }

    private void registerTrashReceiver(Context context)
    {
        // Any trash update broadcast only redraws the trash tile and does not rebuild the list.
        trashReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                refreshTrashItem();
            }
        };
        IntentFilter filter = new IntentFilter("com.alrinex.owlfiles.action.TRASH_UPDATED");
        context.registerReceiver(trashReceiver, filter);
    }

    private void registerUsbReceiver(Context context)
    {
        // Returns early if the receiver is already set, so it is never registered twice.
        if(usbReceiver != null)
        {
            return;
        }

        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                reloadItems();
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media mount broadcasts carry a file URI as their data. A filter without the "file"
        // scheme would not match them.
        filter.addDataScheme("file");
        context.registerReceiver(usbReceiver, filter);
    }

    /**
     * Rebuilds the whole list, because a mount or unmount can add or remove volume tiles and so
     * shift every later position.
     */
    private void reloadItems()
    {
        items = buildStorageItems();
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Picks the column count from the display size and rotation. On a large display it is 6 in
     * landscape and stays at 4 in portrait. On other displays it is 4 in landscape and 3 in
     * portrait. Any type other than grid gets a vertical list.
     */
    private void updateLayoutManager(AppConstants.LayoutType layoutType)
    {
        Context context = getContext();
        RecyclerView.LayoutManager layoutManager = null;
        if (layoutType == AppConstants.LayoutType.GRID_LAYOUT_MANAGER)
        {
            int columnCount = 4;
            final WindowManager windowManager = (WindowManager) requireContext().getSystemService(Context.WINDOW_SERVICE);
            final Display display = windowManager.getDefaultDisplay();
            if (AppHelper.isLargeDisplay(context))
            {
                if (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270)
                {
                    columnCount = 6;
                }
            }
            else if (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270)
            {
                columnCount = 4;
            }
            else
            {
                columnCount = 3;
            }
            layoutManager = new GridLayoutManager(getContext(), columnCount, RecyclerView.VERTICAL, false);
            this.layoutType = AppConstants.LayoutType.GRID_LAYOUT_MANAGER;
        } else
        {
            layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
            this.layoutType = AppConstants.LayoutType.LINEAR_LAYOUT_MANAGER;
        }
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Does nothing when the view is gone, for example when a background task ends after the view
     * was destroyed.
     */
    private void showProgress()
    {
        final View v = getView();
        if(v == null)
        {
            return;
        }

        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The search always starts from the root of the internal storage server, whatever tile is
     * selected. It also gets this fragment's current item list, not a copy of it.
     */
    private void openSearch()
    {
        Metadata folderMetadata = null;
        ServerInfo serverInfo = new ServerRepository(requireContext()).getServerInfo("Local~InternalStorage");
        folderMetadata = (Metadata) MetadataHelper.getFileClient(requireContext(), serverInfo).getRoot().data;

        FileSearchDialog fragment = new FileSearchDialog();
        fragment.serverInfo = serverInfo;
        fragment.selectedMetadata = folderMetadata;
        fragment.metadataList = this.items;
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_DialogActivity_AlertDialog);
        fragment.show(getParentFragmentManager(), "SearchFragment");
    }

    /**
     * The same trash options menu is shown for a long press on any tile, not just the trash tile.
     */
    private void showItemMenu(View anchor)
    {
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            popupMenu.setForceShowIcon(true);
        }

        Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(R.menu.metadata_trash_options, menu);

        MenuItem emptyTrash = menu.findItem(R.id.action_empty_trash);
        emptyTrash.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                confirmEmptyTrash();
                return true;
            }
        });
        popupMenu.show();
    }

    private void showWorkerDialog()
    {
        DialogFragment fragment = new SyncListFragment();
        if(!AppHelper.isLargeDisplay(requireContext()))
        {
            fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_DialogActivity_AlertDialog);
        }
        fragment.show(getParentFragmentManager(), "WorkerFragment");
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    private void unregisterStorageCallback(Context context)
    {
        // Only unregisters if the callback was set up, so this is harmless when registration never
        // took place.
        if(storageCallback != null)
        {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            sm.unregisterStorageVolumeCallback(storageCallback);
        }
    }

    private void unregisterTrashReceiver(Context context)
    {
        if(trashReceiver != null)
        {
            context.unregisterReceiver(trashReceiver);
        }
    }

    /**
     * Clears the field after unregistering, so a later registerUsbReceiver can register again.
     */
    private void unregisterUsbReceiver(Context context)
    {
        if(usbReceiver != null)
        {
            context.unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
    }

    /**
     * Redraws only the first tile whose path starts with the trash marker and stops there. If no
     * tile has it, nothing happens.
     */
    private void refreshTrashItem()
    {
        for(int i = 0; i < items.size(); i++)
        {
            Metadata metadata = items.get(i);
            if(metadata.getPath().startsWith("$Owlfiles Trash ID$"))
            {
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Reads WORKER_TYPE and WORKER_STATUS from the work progress, using -1 when a key is missing.
     * The toolbar changes only when both keys are present. Type 0 shows upload and any other type
     * shows sync. Status 1 shows in progress and hides the progress bar, and any other status
     * shows queued and shows the bar.
     */
    private void updateWorkStatus(WorkInfo workInfo)
    {
        Data progressData = workInfo.getProgress();
        int workerType = progressData.getInt("WORKER_TYPE", -1);
        int workerStatus = progressData.getInt("WORKER_STATUS", -1);

        if(workerType >= 0 && workerStatus >= 0)
        {
            Toolbar toolbar = getView().findViewById(R.id.backup_toolbar);
            ProgressBar progressBar = toolbar.findViewById(R.id.progress_bar);
            TextView textview = toolbar.findViewById(R.id.progress_info);
            textview.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            if(workerType == 0)
            {
                sb.append(getString(R.string.upload));
            }
            else
            {
                sb.append(getString(R.string.sync));
            }

            if(workerStatus == 1)
            {
                progressBar.setVisibility(View.GONE);
                sb.append(" ");
                sb.append(getString(R.string.in_progress));
            }
            else
            {
                progressBar.setVisibility(View.VISIBLE);
                sb.append(" ");
                sb.append(getString(R.string.queued));
            }
            textview.setText(sb.toString());
        }
    }

    /**
     * Makes a media store tile. All four share one raw path and differ only in their server id,
     * which holds the folder type. An unknown type uses its own string as the name.
     */
    private Metadata createMediaStoreItem(String folderType)
    {
        Context context = requireContext();
        String folderName = null;
        if(folderType.equals("MEDIA_STORE_IMAGES"))
        {
            folderName = context.getString(R.string.images);
        }
        else if(folderType.equals("MEDIA_STORE_VIDEOS"))
        {
            folderName = context.getString(R.string.videos);
        }
        else if(folderType.equals("MEDIA_STORE_AUDIOS"))
        {
            folderName = context.getString(R.string.music);
        }
        else if(folderType.equals("MEDIA_STORE_DOCUMENTS"))
        {
            folderName = context.getString(R.string.documents);
        }
        else
        {
            folderName = folderType;
        }

        Metadata metadata = new Metadata();
        metadata.setName(folderName);
        metadata.setFolder(true);
        metadata.setRawPath("/all_media_store_items/");
        metadata.setProtocolType(StorageProtocol.ProtocolTypeMediaStore);
        metadata.setServerId(folderType);
        return metadata;
    }

    /**
     * Asks before emptying the trash. Only the positive button goes on to emptyTrash, and cancel
     * just closes the dialog.
     */
    private void confirmEmptyTrash()
    {
        final Context context = requireContext();
        AlertDialog confirmDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.empty_trash)
                .setMessage(R.string.empty_trash_info)
                .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        emptyTrash();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();

        confirmDialog.show();
    }

    /**
     * Shows the progress bar, then empties the trash off the UI thread. When the work is done,
     * onComplete hides the bar, redraws the trash tile and shows a toast.
     */
    private void emptyTrash()
    {
        showProgress();

        final Context context = getContext();
        BackgroundTasks.runTask(new BackgroundTasks.Callback()
        {
            @Override
            public void runInBackground()
            {
                Map<String, File> storageMap = StorageVolumes.getStorageMap(context);
                Set<String> volumeIds = storageMap.keySet();
                for(String volumeId: volumeIds)
                {
                    // A volume with no trash path is skipped.
                    String trashPath = StoragePaths.getVolumeTrashPath(context, volumeId);
                    if(trashPath != null)
                    {
                        File trashFolder = new File(trashPath);
                        // deleteQuietly removes the whole trash folder and ignores errors. The
                        // folder is then made again, empty, if it is gone, so later moves to the
                        // trash have somewhere to go.
                        FileUtils.deleteQuietly(trashFolder);
                        if(!trashFolder.exists())
                        {
                            trashFolder.mkdirs();
                        }
                    }
                }

                // TrashCleaner runs after every volume's trash folder has been handled.
                TrashCleaner trashCleaner = new TrashCleaner(context);
                trashCleaner.run();
            }

            @Override
            public void onComplete()
            {
                hideProgress();
                refreshTrashItem();
                Toast.makeText(context, R.string.trash_emptied, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Handles search and the two layout choices. Any other toolbar item is ignored, but
     * onViewCreated still reports it as handled.
     */
    private void onToolbarItemSelected(@NonNull MenuItem item)
    {
        if(item.getItemId() == R.id.action_search)
        {
            openSearch();
        }
        else if(item.getItemId() == R.id.action_grid_layout)
        {
            setLayoutType(AppConstants.LayoutType.GRID_LAYOUT_MANAGER);
        }
        else if(item.getItemId() == R.id.action_list_layout)
        {
            setLayoutType(AppConstants.LayoutType.LINEAR_LAYOUT_MANAGER);
        }
    }

    private void hideProgress()
    {
        View v = getView();
        if(v == null)
        {
            return;
        }

        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * True only for a folder whose path equals the sync directory with a trailing slash added. For
     * example, a sync directory "/x/Sync" matches a folder path "/x/Sync/" but not "/x/Sync".
     */
    private boolean isInternalRoot(Metadata metadata)
    {
        boolean result = false;
        if(metadata.isFolder())
        {
            String backupPath = SyncPaths.getSyncDir();
            if(!backupPath.endsWith("/"))
            {
                backupPath += "/";
            }
            if(backupPath.equals(metadata.getPath()))
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * Saves the choice under LAYOUT_TYPE as the enum's name, which onCreate turns back into a
     * value with valueOf. Setting the adapter again makes the RecyclerView drop its old views and
     * bind new ones in the new layout mode.
     */
    public void setLayoutType(AppConstants.LayoutType layoutType)
    {
        this.layoutType = layoutType;
        AppPreferences.putStringPref(getContext(), "LAYOUT_TYPE", this.layoutType.toString());
        updateLayoutManager(layoutType);
        adapter.setLayoutMode(layoutType);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        int firstVisibleItemPosition = 0;
        if (recyclerView.getLayoutManager() != null)
        {
            // This cast works for both layouts, because GridLayoutManager is a subclass of
            // LinearLayoutManager.
            firstVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        updateLayoutManager(layoutType);
        adapter.setLayoutMode(layoutType);
        recyclerView.setAdapter(adapter);
        // Only scrolls back for a position above 0. Position 0 is already at the top, and -1 means
        // no item was fully visible.
        if (firstVisibleItemPosition > 0)
        {
            recyclerView.scrollToPosition(firstVisibleItemPosition);
        }
    }

    /**
     * Starts watching background work before any view exists, then loads the saved layout type.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Context context = requireContext();
        workObserver = new BackupScheduler(context);
        observeWork(context);

        String layoutTypeName = AppPreferences.getStringPref(context, "LAYOUT_TYPE");

        if (layoutTypeName != null && !layoutTypeName.equals(""))
        {
            try
            {
                // A stored name that is not a LayoutType value makes valueOf throw. The error is
                // logged, and the layout type stays grid.
                layoutType = AppConstants.LayoutType.valueOf(layoutTypeName);
            }
            catch (Exception e)
            {
                Utils.logThrowable(e);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.fragment_storage_list, container, false);
        return v;
    }

    /**
     * Releases listeners to match the Android version branch used in onViewCreated, then removes
     * the work observer added in onCreate.
     */
    @Override
    public void onDestroy()
    {
        final Context context = requireContext();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            unregisterStorageCallback(context);
        }
        else
        {
            unregisterUsbReceiver(context);
        }
        unregisterTrashReceiver(context);
        workObserver.removeWorkObserver(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Context context = requireContext();
        Toolbar toolbar = view.findViewById(R.id.backup_toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_account_box_24);
        toolbar.inflateMenu(R.menu.main_actions);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                MainActivity mainActivity = (MainActivity) getActivity();
                if(mainActivity != null)
                {
                    mainActivity.showAccountDialog();
                }
            }
        });
        // Every toolbar tap is reported as handled, even for items onToolbarItemSelected ignores.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                onToolbarItemSelected(menuItem);
                return true;
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_all_backups);

        // The layout manager is set before the adapter is attached.
        updateLayoutManager(layoutType);

        items = buildStorageItems();
        adapter = new FileListAdapter(requireContext());
        adapter.setLayoutMode(layoutType);
        adapter.setItems(items);

        adapter.setItemClickListener(new FileListAdapter.ItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                // Uses the list from the last build, so the position must belong to that same
                // list.
                Metadata metadata = items.get(position);
                ServerInfo serverInfo = new ServerRepository(requireContext()).getServerInfo(metadata.getServerId());
                openFolder(serverInfo, metadata);
            }

            @Override
            public void onItemLongClick(View view, int position)
            {
                showItemMenu(view);
            }
        });

        recyclerView.setAdapter(adapter);

        // Shows the current work state at once, instead of waiting for the observer's next change.
        WorkInfo workInfo = workObserver.getWorkInfo();
        if(workInfo != null)
        {
            updateWorkStatus(workInfo);
        }

        TextView textView = view.findViewById(R.id.progress_info);
        // Tapping the progress text opens the list of background workers.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                showWorkerDialog();
            }
        });

        // From Android R on, volume changes come through the storage callback. Earlier versions
        // listen for the media mount broadcasts instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            registerStorageCallback(context);
        }
        else
        {
            registerUsbReceiver(context);
        }
        // The trash receiver is registered on every Android version, unlike the volume listeners
        // above.
        registerTrashReceiver(context);
    }
}
