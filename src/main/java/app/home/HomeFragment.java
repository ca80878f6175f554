/*
 * Builds the home screen as a grid of two tappable sections and turns each tap into an action:
 * opening the SyncPaths directory as a stacked folder fragment, showing feature dialogs, launching
 * the camera, or starting and stopping the all-photos backup. Taps in the two sections reach
 * onToolsItemClick and onActionItemClick, which route to the private helpers. Permission requests
 * go through two launchers registered at construction. The camera result comes back through
 * onActivityResult using pendingPhotoPath, which is kept in saved state. An account-status
 * broadcast receiver, registered with each new view, refreshes the whole grid.
 */
package app.home;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.MenuRes;
import app.common.ResourceIdsPrimary;
import app.common.ResourceIdsSecondary;
import app.common.StringIds;
import app.common.ViewIds2;

import app.backup.BackupInfo;
import app.backup.BackupRepository;
import app.backup.BackupTask;
import app.backup.TaskDialogFragment;
import app.dialog.ActiveConnections;
import app.dialog.FileActions;
import app.dialog2.NetDiagFragment;
import app.dialog2.WakeOnLanDialog;
import app.dialog3.SettingsMenuDialog;
import app.dialogs.LocalFilePickerFragment;
import app.explorer.ui.FolderListFragment;
import app.nearby.NearbyDialog;
import app.nearby.NearbyReceiveDialog;
import app.playlist.Playlist;
import app.prefs.AppHelper;
import app.prefs.AppPreferences;
import app.promo.PurchaseHelper;
import app.storage.ServerRepository;
import app.sync.SyncPaths;
import app.transfer.TransferItem;
import app.transfer.TransferListDialog;
import app.transfer.TransferManager;
import app.transfer.TransferProgressDialog;
import app.util.FileHelper;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.fileexplorer.filereaders.music.MusicPlayerActivity;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.io.File;
import java.util.List;
import java.util.Map;

public class HomeFragment extends Fragment {

    private RecyclerView recyclerView;
    private SectionedRecyclerViewAdapter adapter;
    /**
     * Requests camera and storage together for launchCamera; its result is routed to
     * handlePermissionResults.
     */
    private final ActivityResultLauncher<String[]> permissionsLauncher;
    /**
     * Requests storage alone for showOverflowMenu on versions below Android 11.
     */
    private final ActivityResultLauncher<String> storagePermissionLauncher;
    private BroadcastReceiver accountReceiver;
    /**
     * Absolute path handed out by AppHelper.takePhoto, read back in onActivityResult and cleared
     * there; null when no capture is pending.
     */
    private String pendingPhotoPath;

    /**
     * AndroidX requires registerForActivityResult to be called before the fragment is created, so
     * both launchers are registered here and not in a lifecycle callback.
     */
    public HomeFragment(){
        permissionsLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),result -> handlePermissionResults(result));
        storagePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean granted) {
                // A grant does nothing further; the user has to tap the overflow item again to get
                // past the permission check.
                if (!granted) {
                    Utils.showDialogResAsync(getContext(), ResourceIdsPrimary.errorTitle, ResourceIdsPrimary.storageAccessMessage);
                }
            }
        });
    }

    /**
     * Stacks a folder listing on top of the home screen instead of replacing it, so pressing back
     * returns here.
     */
    private void openFolder(ServerInfo serverInfo, Metadata path){
        FolderListFragment folderListFragment = new FolderListFragment();
        folderListFragment.serverInfo = serverInfo;
        folderListFragment.folderMetadata = path;

        // The same key serves as fragment tag and back-stack entry name, so the entry can later be
        // found or popped by its folder.
        String fragmentTag = AppHelper.metadataKey(path);

        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.add(ViewIds2.fragmentContainer, folderListFragment, fragmentTag);
        transaction.setReorderingAllowed(true);
        transaction.addToBackStack(fragmentTag); // name can be null
        transaction.commit();
    }

    /**
     * Explains the Android 11+ all-files access rule and offers to open the system settings for
     * it.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    private void showAllFilesAccessDialog() {
        Context ctx  = requireContext();
        new AlertDialog.Builder(ctx)
                .setTitle(ResourceIdsPrimary.storageAccessTitle)
                .setMessage(ResourceIdsPrimary.storageAccessMessage)
                .setPositiveButton(ResourceIdsPrimary.openSettings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tries the per-app settings page first; if no activity handles it,
                        // startActivity throws and the catch opens the general all-files access
                        // list.
                        try {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            intent.setData(Uri.parse("package:" + ctx.getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception ex) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                })
                .setNegativeButton(ResourceIdsPrimary.cancel, new DialogInterface.OnClickListener() {
                    // An empty handler only dismisses the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
    }

    /**
     * Edits backup settings for one local folder, but only for an account-bound user; anyone else
     * gets the purchase dialog instead.
     */
    private void showBackupSettings(Metadata localMetadata){
        Context ctx = requireContext();
        if (!PurchaseHelper.isAccountBound(ctx)) {
            PurchaseHelper.showPurchaseDialog(ctx, getParentFragmentManager());
            return;
        }

        // Looks up the saved backup task for this path and hands whatever comes back to the
        // dialog, so one dialog serves both a new setup and an edit.
        BackupInfo backupInfo = new BackupRepository(ctx).getBackupInfoByPath(localMetadata);

        TaskDialogFragment frag = new TaskDialogFragment(localMetadata);
        frag.setTask(backupInfo);
        // On smaller displays the dialog uses the full-screen theme; large displays keep the
        // default floating dialog. The other dialog helpers here follow the same rule.
        if (!AppHelper.isLargeDisplay(ctx)) {
            frag.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.dialogTheme);
        }
        frag.show(getParentFragmentManager(), "BackupSettingsFragment");
    }

    /**
     * Picks the output folder, creates it when absent, then either asks for permissions or starts
     * the capture.
     */
    private void launchCamera(){
        File dir = null;
        // A non-empty CAMERA_OUTPUT_LOCATION preference wins; otherwise the public DCIM folder is
        // used.
        String dirPath = AppPreferences.getStringPref(requireContext(),
                "CAMERA_OUTPUT_LOCATION");
        if (Utils.isNotEmpty(dirPath)) {
            dir = new File(dirPath);
        } else {
            dir =
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM);
        }

        // The result of mkdirs is not checked, so a folder that cannot be created still reaches
        // takePhoto.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // When permissions are missing the launcher result goes to handlePermissionResults, which
        // calls launchCamera again once both are granted.
        if (!AppHelper.hasCameraPermissions(this)) {
            String[] requiredPermissions = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            permissionsLauncher.launch(requiredPermissions);
        } else {
            // The returned path is kept so onActivityResult can report the saved file or delete it
            // on cancel.
            this.pendingPhotoPath = AppHelper.takePhoto(this, dir.getAbsolutePath());
        }
    }

    private void showNearbyReceive(){
        NearbyReceiveDialog frag = new NearbyReceiveDialog();
        if (!AppHelper.isLargeDisplay(getContext())) {
            frag.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.dialogTheme);
        }

        frag.show(getParentFragmentManager(), "NearbyReceiveFragment");
    }

    private void pickItemsToSend() {
        LocalFilePickerFragment picker = new LocalFilePickerFragment();
        picker.selectFolders = true;
        picker.allowMultiSelect = true;
        picker.title = getResources().getString(ResourceIdsPrimary.sendFiles);
        picker.setSelectionListener(this::onPicksReceived);
        picker.show(getParentFragmentManager(), LocalFilePickerFragment.TAG);
    }

    private void showNetDiagnostics(View view){
        NetDiagFragment frag = new NetDiagFragment();
        if (!AppHelper.isLargeDisplay(getContext())) {
            frag.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.dialogTheme);
        }

        frag.show(getParentFragmentManager(), "NetDiagFragment");
    }

    /**
     * Opens the player directly when ActiveConnections is ready; otherwise it tries to start a
     * playlist, and shows an error dialog only when none is found.
     */
    private void openMusic(){
        if (ActiveConnections.ready) {
            Intent i = new Intent();
            i.setClass(requireActivity(), MusicPlayerActivity.class);
            startActivity(i);
        } else {
            Context ctx = requireContext();
            Playlist playlist = ActiveConnections.findActiveConnection(ctx);
            if (playlist != null) {
                FileActions fileActions = new FileActions(this.getActivity(), this, null, null, null);
                fileActions.playPlaylist(playlist);
            } else {
                Utils.showDialogResAsync(ctx, ResourceIdsPrimary.errorTitle, ResourceIdsPrimary.noActivePlaylist);
            }
        }
    }

    private void showLogin(){
        PurchaseHelper.showPurchaseDialog(this.getContext(), getParentFragmentManager());
    }

    private void showSettings(){
        SettingsMenuDialog frag = new SettingsMenuDialog();
        if (!AppHelper.isLargeDisplay(getContext())) {
            frag.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.dialogTheme);
        }

        frag.show(getParentFragmentManager(), "SettingsFragment");
    }

    private void openInternalStorage(){
        // The local folder is opened through the server entry stored under the key
        // "Local~InternalStorage".
        ServerInfo serverInfo = new ServerRepository(getContext()).getServerInfo("Local~InternalStorage");

        String path = SyncPaths.getSyncDir();
        File dir = new File(path);
        // The sync folder is created on first use so the folder list never opens a missing path.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        Metadata folderMetadata = Metadata.createLocal(path, true);
        openFolder(serverInfo, folderMetadata);
    }

    private void showFileTransfer(){
        TransferListDialog frag = new TransferListDialog();
        if (!AppHelper.isLargeDisplay(getContext())) {
            frag.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.dialogTheme);
        }

        // The dialog is registered with the shared TransferManager before it is shown, so that
        // manager can reach the visible list.
        TransferManager manager = TransferManager.getInstance();
        manager.setTransferDialog(frag);

        frag.show(getParentFragmentManager(), "FileTransferFragment");
    }

    /**
     * Opens the help page in a browser by appending a fixed path to the site address from
     * AppHelper.
     */
    private void openHelp(){
        Uri uri =
                Uri.parse(
                        String.format("%s%s", AppHelper.getWebsiteUrl(getActivity()),
                                "/owlfiles/help/android/index.html"));
        // If no app can view the link, startActivity throws; the error is only logged and the tap
        // has no visible effect.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }
    }

    private void showWakeOnLan(View view){
        DialogFragment wolDialog = new WakeOnLanDialog();
        if (!AppHelper.isLargeDisplay(getContext())) {
            wolDialog.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.dialogTheme);
        }

        wolDialog.show(getParentFragmentManager(), "WakeOnLanFragment");
    }

    /**
     * Starts the all-photos backup as separate transfers, one for each public media folder that
     * exists. Tasks for any other folder do nothing here.
     */
    private void backupToMedia(BackupInfo background) {
        try {
            // For example, when Pictures and DCIM both exist, two clones of the task are enqueued,
            // differing only in localMetadata.
            boolean isAllPhotos = BackupInfo.isAllPhotosMetadata(background.localMetadata);
            if (isAllPhotos) {
                File picturesDir =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                TransferManager manager = TransferManager.getInstance();
                if (picturesDir.exists()) {
                    Metadata mdLocal =
                            Metadata.createLocal(
                                    picturesDir.getPath(), true);

                    // Each run works on a clone, so the passed task keeps its own localMetadata; a
                    // failed clone lands in the catch and is only logged.
                    BackupInfo newTask = (BackupInfo) background.clone();
                    newTask.localMetadata = mdLocal;
                    BackupTask taskItem = new BackupTask(getContext(), newTask);
                    manager.enqueue(taskItem);
                }

                File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                if (dcimDir.exists()) {
                    Metadata mdLocal =
                            Metadata.createLocal(dcimDir.getPath(), true);

                    BackupInfo newTask = (BackupInfo) background.clone();
                    newTask.localMetadata = mdLocal;
                    BackupTask taskItem = new BackupTask(getContext(), newTask);
                    manager.enqueue(taskItem);
                }

                // The progress dialog is shown even when neither folder exists and nothing was
                // enqueued.
                TransferProgressDialog fragProgress = new TransferProgressDialog(getContext());
                manager.setProgressDialog(fragProgress);
                fragProgress.show();
            }
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }
    }

    private void showBuiltInServer() {
        ServerSettingsFragment frag = new ServerSettingsFragment();
        if (!AppHelper.isLargeDisplay(getContext())) {
            frag.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.dialogTheme);
        }

        frag.show(getParentFragmentManager(), "BuiltInServerFragment");
    }

    /**
     * Stops the running backup transfer for the given task's folder, matched by local path; if
     * none matches, nothing happens.
     */
    private void cancelActiveTransfer(BackupInfo task) {
        TransferManager manager = TransferManager.getInstance();
        List<TransferItem> items = manager.getItems();
        for (TransferItem item : items) {
            if (!(item instanceof BackupTask)) {
                continue;
            }

            BackupTask taskItem = (BackupTask) item;
            // Only an item that is Transferring is cancelled, and the loop stops at the first
            // match, so at most one transfer is cancelled per call.
            if (item.getState().equals(TransferItem.State.Transferring)
                    && taskItem
                    .getTaskInfo()
                    .localMetadata
                    .getPath()
                    .equals(task.localMetadata.getPath())) {
                manager.cancelItem(item);
                break;
            }
        }
    }

    /**
     * Opens the backup popup only after two gates pass: an account-bound user, then storage
     * access. Each failing gate starts its own request and returns, so the user taps again
     * afterwards.
     */
    private void showOverflowMenu(View view) {
        Context ctx = this.requireContext();
        if (!PurchaseHelper.isAccountBound(ctx)) {
            PurchaseHelper.showPurchaseDialog(ctx, getParentFragmentManager());
            return;
        }

        // Android 11 and later need all-files access; earlier versions need the
        // WRITE_EXTERNAL_STORAGE runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                showAllFilesAccessDialog();
                return;
            }
        } else {
            int hasWriteExternalStorage = ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
                storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
        }

        PopupMenu popup = new PopupMenu(this.getActivity(), view);
        // setForceShowIcon exists only from Android 10, so older versions show the menu without
        // icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            popup.setForceShowIcon(true);
        }

        Menu menu = popup.getMenu();
        MenuInflater menuInflater = popup.getMenuInflater();
        menuInflater.inflate(MenuRes.homeMenu, menu);

        MenuItem serverMenuItem = menu.findItem(ViewIds2.serverMenuItem);
        BackupRepository backupRepo = new BackupRepository(ctx);
        Metadata allPhotosMd = BackupInfo.createAllPhotosMetadata();
        BackupInfo task = backupRepo.getBackupInfoByPath(allPhotosMd);
        // The title shows the saved status of the all-photos task at the moment the menu opens,
        // and the same task object is passed to the click handler.
        if (task != null && BackupInfo.BackupStatus.Running.equals(task.status)) {
            serverMenuItem.setTitle(ResourceIdsPrimary.stopBackup);
        } else {
            serverMenuItem.setTitle(ResourceIdsPrimary.startBackup);
        }

        serverMenuItem.setOnMenuItemClickListener(
                menuItem -> onServerMenuItem(task, ctx, allPhotosMd, menuItem));

        // The second item always opens the backup settings for the all-photos folder, whatever the
        // task's status.
        MenuItem backupMenuItem = menu.findItem(ViewIds2.backupMenuItem);
        backupMenuItem.setOnMenuItemClickListener(
                menuItem -> onBackupMenuItem(allPhotosMd, menuItem));

        popup.show();
    }

    /**
     * Chooses the column count from display size and rotation: 7 or 5 on large displays and 5 or 3
     * on others, the higher count used at 90 or 270 degrees.
     */
    private GridLayoutManager createGridLayoutManager(){
        WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        int colCount = 0;
        if (AppHelper.isLargeDisplay(getContext())) {
            if (d.getRotation() == Surface.ROTATION_90 || d.getRotation() == Surface.ROTATION_270) {
                colCount = 7;
            } else {
                colCount = 5;
            }
        } else {
            if (d.getRotation() == Surface.ROTATION_90 || d.getRotation() == Surface.ROTATION_270) {
                colCount = 5;
            } else {
                colCount = 3;
            }
        }

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), colCount);
        // Example with 3 columns: a view type 0 cell spans all 3, and the six tool cells take one
        // each, so they fill two rows below it.
        layoutManager.setSpanSizeLookup(
                new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // Reads the adapter field while the grid lays out, so the adapter has to
                        // be assigned before this manager is attached, as onCreateView does.
                        int viewType = adapter.getSectionItemViewType(position);
                        switch (viewType) {
                            case 0:
                                return layoutManager.getSpanCount();
                            default:
                                return 1;
                        }
                    }
                });
        return layoutManager;
    }

    /**
     * Acts on the all-photos task captured when the menu opened: no saved task prompts for setup,
     * a running task is cancelled, any other status starts a new run.
     */
    private boolean onServerMenuItem(BackupInfo task, Context ctx, Metadata allPhotosMd, MenuItem menuItem) {
        try {
            if (task == null) {
                // prompt user for backup folder
                new AlertDialog.Builder(ctx)
                        .setTitle(ResourceIdsPrimary.photoBackupTitle)
                        .setMessage(
                                ResourceIdsPrimary.photoBackupNotSetUp)
                        .setPositiveButton(
                                ResourceIdsPrimary.setUpBackup,
                                new DialogInterface
                                        .OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface
                                                    dialog,
                                            int which) {
                                        showBackupSettings(allPhotosMd);
                                    }
                                })
                        .setNegativeButton(
                                ResourceIdsPrimary.cancel,
                                null)
                        .create()
                        .show();
            } else if (BackupInfo.BackupStatus.Running.equals(task.status)) {
                cancelActiveTransfer(task);
            } else {
                backupToMedia(task);
            }
        } catch (Exception ex) {
            // Any exception is shown to the user as an error dialog with its message and not
            // rethrown.
            Utils.showDialogAsync(
                    ctx, getString(ResourceIdsPrimary.errorTitle), ex.getMessage());
        }
        // Returning true marks the click as handled by this listener.
        return true;
    }

    private boolean onBackupMenuItem(Metadata allPhotosMd, MenuItem menuItem) {
        showBackupSettings(allPhotosMd);
        return true;
    }

    /**
     * Storage is checked before camera, so at most one denial dialog appears, and it names storage
     * when both were refused.
     */
    private void handlePermissionResults(Map<String, Boolean> returnedResult) {
        // A permission missing from the map is not FALSE, so it does not count as a denial.
        if (Boolean.FALSE.equals(
                returnedResult.get(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            Utils.showDialogResAsync(this.requireContext(),
                    ResourceIdsPrimary.errorTitle,
                    ResourceIdsPrimary.storagePermissionDenied);
        } else if (Boolean.FALSE.equals(
                returnedResult.get(Manifest.permission.CAMERA))) {
            Utils.showDialogResAsync(this.requireContext(),
                    ResourceIdsPrimary.errorTitle,
                    ResourceIdsPrimary.cameraPermissionDenied);
        } else {
            // With no denial, launchCamera runs again, sees the permissions and starts the
            // capture.
            launchCamera();
        }
    }

    /**
     * Positions 0–6 map to the MenuSection items in order: settings, transfers, music, the
     * synced folder, overflow menu, help, login.
     */
    private void onToolsItemClick(View view, int position) {
        // Positions outside 0–6 are ignored.
        if (position == 0) {
            showSettings();
        } else if (position == 1) {
            showFileTransfer();
        } else if (position == 2) {
            openMusic();
        } else if (position == 3) {
            openInternalStorage();
        } else if (position == 4) {
            showOverflowMenu(view);
        } else if (position == 5) {
            openHelp();
        } else if (position == 6) {
            showLogin();
        }
    }

    /**
     * Positions 0–5 follow the order in which ToolsSection binds its cells: send, receive,
     * built-in server, camera, network diagnostics, wake on LAN.
     */
    private void onActionItemClick(View view, int position) {
        if (position == 0) {
            pickItemsToSend();
        } else if (position == 1) {
            showNearbyReceive();
        } else if (position == 2) {
            showBuiltInServer();
        } else if (position == 3) {
            launchCamera();
        } else if (position == 4) {
            showNetDiagnostics(view);
        } else if (position == 5) {
            showWakeOnLan(view);
        }
    }

    private void onPicksReceived(List<Metadata> selects) {
        // A null result from the picker is dropped silently, while an empty list still reaches the
        // toast below.
        if (selects == null) return;
        showNearbySendFragment(selects);
    }

    private void showNearbySendFragment(List<Metadata> selectedFiles){
        if (selectedFiles != null && selectedFiles.size() > 0) {
            NearbyDialog frag = new NearbyDialog();
            frag.setFiles(selectedFiles);

            // This dialog always uses the full-screen theme, whatever the display size.
            frag.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.dialogTheme);
            frag.show(getParentFragmentManager(), "NearbySendFragment");
        } else {
            Toast.makeText(getActivity(), "Please select items", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 10101 is handled. On RESULT_OK the pending path is announced and
        // passed to the media scan; on any other result the file at that path is deleted.
        if(requestCode == 10101){
            if (resultCode == Activity.RESULT_OK) {
                String msg =
                        this.getString(ResourceIdsPrimary.photoSavedTo)
                                + " "
                                + this.pendingPhotoPath;
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                AppHelper.scanMediaFile(getContext(), this.pendingPhotoPath);
            } else if(pendingPhotoPath != null){
                FileHelper.delete(new File(this.pendingPhotoPath));
            }

            // Cleared after either outcome, so a later result cannot reuse an old path.
            this.pendingPhotoPath = null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending path if the fragment was recreated while the camera app was open;
        // the key must match the one written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.pendingPhotoPath = savedInstanceState.getString("pendingPhotoPath");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pendingPhotoPath", this.pendingPhotoPath);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The grid is rebuilt because the column count depends on rotation. The old scroll
        // position is carried over; the cast works because GridLayoutManager extends
        // LinearLayoutManager.
        int firstVisible = 0;
        if (recyclerView.getLayoutManager() != null) {
            firstVisible =
                    ((LinearLayoutManager) recyclerView.getLayoutManager())
                            .findFirstCompletelyVisibleItemPosition();
        }

        GridLayoutManager layoutManager = createGridLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        // Position 0 needs no scroll, and a result of -1 (no fully visible item) is skipped as
        // well.
        if (firstVisible > 0) {
            recyclerView.scrollToPosition(firstVisible);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle icicle) {
        // Create the adapter for sections
        View view = inflater.inflate(StringIds.homeFragment, container, false);

        // Sections appear in the order they are added, so the MenuSection cells sit above the tool
        // cells.
        adapter = new SectionedRecyclerViewAdapter();
        MenuSection menuSection = new MenuSection(getContext(), (view1, position) ->
                onToolsItemClick(view1, position));
        adapter.addSection(menuSection);
        ToolsSection toolsSection = new ToolsSection(getContext(), (view1, position) ->
                onActionItemClick(view1, position));
        adapter.addSection(toolsSection);

        recyclerView = view.findViewById(ViewIds2.recyclerView);
        // The adapter is already set in its field at this point, which the span lookup in
        // createGridLayoutManager relies on.
        GridLayoutManager layoutManager = createGridLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onViewCreated so the receiver does not outlive the
        // fragment.
        if (accountReceiver != null) {
            requireContext().unregisterReceiver(accountReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onViewCreated can run more than once on the same fragment, for example after returning
        // from the back stack, so the old receiver is removed before a new one is registered.
        if (accountReceiver != null) {
            requireContext().unregisterReceiver(accountReceiver);
        }
        accountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any account-status change rebinds every cell, so labels and state that depend on
                // the account are refreshed.
                adapter.notifyDataSetChanged();
            }
        };

        IntentFilter intentFilter = new IntentFilter("com.alrinex.owlfiles.action.ACCOUNT_STATUS_UPDATED");
        requireContext().registerReceiver(accountReceiver, intentFilter);
    }
}
