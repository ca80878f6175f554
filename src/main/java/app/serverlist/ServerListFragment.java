/*
 * Shows the home list of saved connections and folder favorites in one sectioned, reorderable
 * RecyclerView, with a toolbar for adding connections, syncing and scanning QR codes.
 * onViewCreated loads both lists, builds a favorites section and a servers section, and attaches
 * each to the adapter only when it has items. refreshFavorites and refreshServers later reload
 * from storage and attach or detach those sections, and hasFavorites and hasServers record which
 * ones are attached. A tap on an item opens a FolderListFragment, while a long press or a menu
 * button opens a popup whose actions call back into this fragment. A background-work observer
 * mirrors backup or sync progress in the toolbar, and on TV or tablet layouts the list gives up
 * focus while a folder is open until restoreFocus gives it back.
 */
package app.serverlist;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.WorkInfo;

import account.QrCodeDialogFragment;

import app.about.MainActivity;
import app.backup2.BackupScheduler;
import app.backup2.SyncListFragment;
import app.browse.FavoriteItem;
import app.browse.FavoritesDatabase;
import app.client.MetadataHelper;
import app.common.MenuRes;
import app.common.ResourceIdsPrimary;
import app.common.ResourceIdsSecondary;
import app.common.StorageProtocol;
import app.common.StringIds;
import app.common.ViewIds;
import app.common.ViewIds2;
import app.dialog3.ConnectionTypeDialog;
import app.dialog3.ServerEditDialog;
import app.drive.BoxStorageProvider;
import app.drive.DocumentStorageProvider;
import app.drive.OneDriveProvider;
import app.explorer.ui.FolderListFragment;
import app.prefs.AppHelper;
import app.promo.PurchaseHelper;
import app.storage.ConnectionSync;
import app.storage.ServerRepository;
import app.ui2.ReorderTouchCallback;
import app.ui2.ShortcutHelper;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.fileexplorer.purchase.account.QrcodeScannerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServerListFragment extends Fragment {
    /**
     * Holds the servers from the repository whose protocol AppHelper supports; each reload
     * replaces the whole list rather than editing it.
     */
    private List<ServerInfo> servers;

    /**
     * Says whether the list takes focus. It is cleared when a folder opens on TV or tablet, saved
     * in instance state there, and set again by restoreFocus.
     */
    private boolean focusable = true;
    /**
     * Each flag records whether that section is currently attached to the adapter, so a section is
     * added or removed only when its list changes between empty and non-empty.
     */
    private boolean hasServers, hasFavorites;

    /**
     * Tracks the background backup or sync work; it is created in onCreate and observed until
     * onDestroy.
     */
    private BackupScheduler workTracker;
    private RecyclerView recyclerView;
    /**
     * Holds the last list item that was tapped; restoreFocus tries to focus it again when the user
     * comes back from a folder.
     */
    private View focusedView;
    private ActivityResultLauncher<String[]> permissionLauncher;
    private ReorderableAdapter adapter;
    private QuickAccessSection favoritesSection;
    private ConnectionSection serversSection;

    public ServerListFragment() {
        // Registering in the constructor is needed because activity-result launchers must be
        // registered before the fragment reaches the created state; the result goes to
        // onPermissionResult.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                this::onPermissionResult
        );
    }

    /**
     * Removes a server once the user confirms. It first releases what the matching provider holds:
     * it signs out of OneDrive or Box, or gives up the tree-URI permission of external storage. It
     * then deletes the record, reloads the list and asks for a connection sync. A null protocol
     * skips the release step, and the server is still deleted.
     */
    void requestRemoveServer(ServerInfo serverInfo) {
        if (serverInfo.getProtocol() != null) {
            if (serverInfo.getProtocol().equals(StorageProtocol.ProtocolTypeOneDrive)) {
                new OneDriveProvider(getContext(), serverInfo).signOut();
            } else if (serverInfo.getProtocol().equals(StorageProtocol.ProtocolTypeBox)) {
                new BoxStorageProvider(getContext(), serverInfo).signOut();
            } else if (serverInfo.getProtocol().equals(StorageProtocol.ProtocolTypeExternalStorage)) {
                DocumentStorageProvider provider = new DocumentStorageProvider(getContext(), serverInfo);
                provider.releaseTreeUriPermission();
            }
        }
        ServerRepository repo = new ServerRepository(getContext());
        repo.deleteServer(serverInfo);

        // The list is reloaded from storage instead of edited in place, so removing the last
        // server also detaches the servers section and can show the empty view.
        refreshServers();
        ConnectionSync.requestSync(getContext());
    }

    /**
     * Makes the list and all its rows unfocusable, so that key focus can't land on the list while
     * a folder is open. restoreFocus reverses each of these three settings.
     */
    private void disableFocus() {
        focusable = false;
        recyclerView.setFocusable(false);
        recyclerView.setFocusableInTouchMode(false);
        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Dispatches the three toolbar actions by item id; any other id is ignored.
     */
    private void onToolbarMenuItem(@NonNull MenuItem item) {
        if (item.getItemId() == ViewIds2.menuNewConnection) {
            showNewConnectionDialog();
        } else if (item.getItemId() == ViewIds2.menuSync) {
            syncNow();
        } else if (item.getItemId() == ViewIds2.menuScanner) {
            openScanner();
        }
    }

    /**
     * Opens the editor for an existing server. The fields are set before show so the dialog starts
     * in edit mode, and on displays AppHelper doesn't count as large it uses the full-screen
     * theme.
     */
    void showConnectionSettings(ServerInfo serverInfo) {
        ServerEditDialog fragment = new ServerEditDialog();
        fragment.server = serverInfo;
        fragment.editing = true;
        if (!AppHelper.isLargeDisplay(getContext())) {
            fragment.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.fullScreenDialogTheme);
        }
        fragment.show(getParentFragmentManager(), "ConnectionSettingsFragment");
    }

    /**
     * Reads the Favorites category and keeps only folder entries, so only folders appear in the
     * quick-access section.
     */
    private List<FavoriteItem> loadFavorites() {
        ArrayList<FavoriteItem> shortcuts = new ArrayList<>();
        FavoritesDatabase dbFavorites = new FavoritesDatabase(getContext());
        for (FavoriteItem item : dbFavorites.listFavorites(FavoriteItem.Category.Favorites)) {
            if (item.getMetadata().isFolder()) {
                shortcuts.add(item);
            }
        }
        return shortcuts;
    }

    /**
     * The cast assumes the host activity is MainActivity; when no activity is attached, nothing
     * happens.
     */
    private void onNavigationClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.showAccountDialog();
        }
    }

    /**
     * Always reports the item as handled, even for ids that onToolbarMenuItem ignores.
     */
    private boolean onToolbarItemSelected(MenuItem menuItem) {

        onToolbarMenuItem(menuItem);
        return true;
    }

    /**
     * Continues the camera request started by openScanner. Only an explicit false for CAMERA shows
     * the denial message and stops. A true value, or a map with no CAMERA entry, starts the
     * scanner.
     */
    private void onPermissionResult(Map<String, Boolean> result) {
        boolean denyCamera = Boolean.FALSE.equals(result.get(Manifest.permission.CAMERA));

        if (denyCamera) {
            Utils.showDialogResAsync(getContext(), ResourceIdsPrimary.cameraPermissionTitle, ResourceIdsPrimary.cameraPermissionDeniedMessage);
            return;
        }

        new QrcodeScannerActivity();
        startActivity(new Intent(getActivity(), QrcodeScannerActivity.class));
    }

    /**
     * Wires the toolbar's menu, navigation icon and click handlers; onViewCreated calls it once.
     */
    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(ViewIds2.toolbar);
        toolbar.inflateMenu(MenuRes.mainMenu);
        toolbar.setNavigationIcon(ViewIds.navigationIcon);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        toolbar.setOnMenuItemClickListener(this::onToolbarItemSelected);
    }

    /**
     * Registers with the work tracker, passing this fragment as the owner. null updates are
     * dropped and every other update goes to showWorkProgress, and onDestroy removes the observer.
     * The context argument is not used.
     */
    private void observeWork(Context context) {
        workTracker.observeWork(this, new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                if (workInfo != null) {
                    showWorkProgress(workInfo);
                }
            }
        });
    }

    /**
     * Deletes one favorite through the list-based delete by wrapping it in a one-element list,
     * then reloads the favorites section, which detaches itself if this was the last one.
     */
    private void removeFavorite(FavoriteItem item) {
        ArrayList<FavoriteItem> favoritesToDelete = new ArrayList<>();
        favoritesToDelete.add(item);
        FavoritesDatabase dbFavorites = new FavoritesDatabase(getContext());
        dbFavorites.deleteFavorites(favoritesToDelete);
        refreshFavorites();
    }

    //------------------------------------------------------------------------
    // Dialogs and launching
    //------------------------------------------------------------------------

    private void openScanner() {
        // Starts the QR scanner at once when camera permission is already granted; otherwise it
        // asks for the permission and onPermissionResult continues from there.
        Activity activity = requireActivity();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(new String[] {
                    Manifest.permission.CAMERA,
            });
        } else {
            new QrcodeScannerActivity();
            startActivity(new Intent(getActivity(), QrcodeScannerActivity.class));
        }
    }

    /**
     * Builds the popup for one server. A null server opens nothing. All clicks go to a
     * ServerMenuListener that holds this fragment and the server.
     */
    private void showServerMenu(View anchorView, ServerInfo serverInfo) {
        if (serverInfo == null) { return; }
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchorView);
        // setForceShowIcon is only available from API 29, so older devices show the menu without
        // icons.
        if (Build.VERSION.SDK_INT >= 29) {
            popupMenu.setForceShowIcon(true);
        }
        Menu menu = popupMenu.getMenu();
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(MenuRes.serverMenu, menu);

        // cleanup items
        MenuItem shortcut = menu.findItem(ViewIds2.menuShortcut);
        if (shortcut != null) {
            shortcut.setVisible(false);
        }
        StorageProtocol protocolType = serverInfo.getProtocol();
        // Sharing is offered only for protocols that QrCodeDialogFragment treats as remote; for
        // the rest the share item is hidden.
        if (!QrCodeDialogFragment.isRemoteProtocol(protocolType)) {
            MenuItem shareItem = menu.findItem(ViewIds2.menuShare);
            if (shareItem != null) {
                shareItem.setVisible(false);
            }
        }

        MenuItem openFolder = menu.findItem(ViewIds2.menuOpenFolder);
        if (openFolder != null) {
            // Open-folder is shown only in multi-window mode, because its action starts
            // MainActivity as a separate task.
            if (requireActivity().isInMultiWindowMode()) {
                openFolder.setVisible(true);
            } else {
                openFolder.setVisible(false);
            }
        }

        popupMenu.setOnMenuItemClickListener(new ServerMenuListener(this, serverInfo));
        popupMenu.show();
    }

    /**
     * Shows the empty placeholder only when neither section is attached, and does nothing while
     * the fragment has no view.
     */
    private void updateEmptyView() {
        if (getView() == null) { return; }
        View emptyView = getView().findViewById(ViewIds2.emptyView);
        if (!hasServers && !hasFavorites) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the popup for one favorite folder. The pin item is hidden, and open-folder is shown
     * only in multi-window mode.
     */
    private void showFavoriteMenu(View anchorView, FavoriteItem favorite) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchorView);
        if (Build.VERSION.SDK_INT >= 29) {
            popupMenu.setForceShowIcon(true);
        }
        Menu menu = popupMenu.getMenu();
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(MenuRes.favoriteMenu, menu);

        // cleanup items
        MenuItem unpin = menu.findItem(ViewIds2.menuPinShortcut);
        if (unpin != null) {
            unpin.setVisible(false);
        }

        MenuItem openFolder = menu.findItem(ViewIds2.menuOpenFolderMulti);
        if (openFolder != null) {
            if (requireActivity().isInMultiWindowMode()) {
                openFolder.setVisible(true);
            } else {
                openFolder.setVisible(false);
            }
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Every click, including ids not handled here, is reported as consumed.
                if (menuItem.getItemId() == ViewIds2.menuPinShortcut) {
                    ShortcutHelper shortcutHelper = new ShortcutHelper(requireContext());
                    shortcutHelper.pinShortcut(favorite.getServerInfo(), favorite.getMetadata());
                } else if (menuItem.getItemId() == ViewIds2.menuOpenFolderMulti) {
                    // Opens this folder in a new MainActivity task. The SHOW_FOLDER intent carries
                    // the server id and the folder path, plus the parent path when the folder has
                    // a parent.
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.setAction("com.alrinex.fileexplorer.SHOW_FOLDER");
                    ServerInfo serverInfo = favorite.getServerInfo();
                    Metadata metadata = favorite.getMetadata();
                    Metadata parent = metadata.getParent();
                    intent.putExtra("INTENT_EXTRA_SERVER_ID", serverInfo.getId());
                    intent.putExtra("INTENT_EXTRA_PATH", metadata.getPath());
                    if (parent != null) {
                        intent.putExtra("INTENT_EXTRA_PARENT_PATH", parent.getPath());
                    }
                    // NEW_TASK together with MULTIPLE_TASK makes Android start a new task even
                    // when MainActivity is already running.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                } else if (menuItem.getItemId() == ViewIds2.menuRemoveFavorite) {
                    removeFavorite(favorite);
                }

                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Opens the list of background tasks when the status text is tapped; it is full screen on
     * displays AppHelper doesn't count as large.
     */
    private void showWorkerDialog() {
        Context context = requireContext();
        SyncListFragment fragment = new SyncListFragment();
        if (!AppHelper.isLargeDisplay(context)) {
            fragment.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.fullScreenDialogTheme);
        }
        fragment.show(getParentFragmentManager(), "WorkerFragment");
    }

    private void syncNow() {
        Context context = requireContext();
        // A manual sync needs a bound account; without one, the purchase dialog is shown and
        // nothing syncs.
        if (!PurchaseHelper.isAccountBound(context)) {
            PurchaseHelper.showPurchaseDialog(context, getParentFragmentManager());
            return;
        }

        ConnectionSync.requestSyncIfAllowed(context, true);
    }

    private void showWorkProgress(WorkInfo workInfo) {
        Data progress = workInfo.getProgress();
        // A missing key reads as -1 and the update is skipped. WORKER_TYPE 0 is the backup, as
        // BackgroundWorker sends it, and any other value is sync. WORKER_STATUS 1 is completed, and other
        // non-negative values mean running.
        int requestType = progress.getInt("WORKER_TYPE", -1);
        int workProgress = progress.getInt("WORKER_STATUS", -1);

        if (requestType < 0 || workProgress < 0) {
            return;
        }

        // The toolbar's spinner and status text are looked up on each update; the status text
        // stays visible once any valid update has arrived.
        Toolbar toolbar = getView().findViewById(ViewIds2.toolbar);
        ProgressBar progressBar = toolbar.findViewById(ViewIds2.progressBar);
        TextView textView = toolbar.findViewById(ViewIds2.statusText);

        textView.setVisibility(View.VISIBLE);
        StringBuilder sb = new StringBuilder();

        // Example: WORKER_TYPE 0 with WORKER_STATUS 1 hides the spinner and shows the backup label
        // followed by the completed label. WORKER_TYPE 2 with status 0 shows the spinner, the sync
        // label and the running label.
        if (requestType != 0) {
            sb.append(getString(ResourceIdsPrimary.connectionSyncLabel));
        } else {
            sb.append(getString(ResourceIdsPrimary.backupTaskLabel));
        }

        if (workProgress == 1) {
            progressBar.setVisibility(View.GONE);
            sb.append(" ");
            sb.append(getString(ResourceIdsPrimary.taskCompletedLabel));
        } else {
            progressBar.setVisibility(View.VISIBLE);
            sb.append(" ");
            sb.append(getString(ResourceIdsPrimary.taskRunningLabel));
        }
        textView.setText(sb.toString());
    }

    /**
     * Opens the connection-type picker, full screen unless AppHelper reports a large display.
     */
    private void showNewConnectionDialog() {
        Context context = getContext();
        DialogFragment fragment = new ConnectionTypeDialog();
        if (!AppHelper.isLargeDisplay(context)) {
            fragment.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.fullScreenDialogTheme);
        }
        fragment.show(getParentFragmentManager(), "NewConnectionFragment");
    }

    //------------------------------------------------------------------------
    // Server list
    //------------------------------------------------------------------------

    void duplicateServer(ServerInfo serverInfo) {
        // Duplicating a server is limited to bound accounts, like sync; without one, the purchase
        // dialog is shown and nothing is copied.
        Context context = requireContext();
        if (!PurchaseHelper.isAccountBound(context)) {
            PurchaseHelper.showPurchaseDialog(context, getParentFragmentManager());
            return;
        }

        // The clone is stored as a new repository entry beside the original. The list is then
        // reloaded from storage and a connection sync is requested.
        ServerInfo newInfo = (ServerInfo) serverInfo.clone();
        ServerRepository repo = new ServerRepository(context);
        repo.addServer(newInfo);
        refreshServers();
        ConnectionSync.requestSync(context);
    }

    /**
     * Pushes a folder browser onto the back stack. AppHelper.metadataKey of the folder serves as
     * both the fragment tag and the back-stack name, so Back closes this folder and returns to the
     * list. Any exception while building or committing is only logged, and in that case the folder
     * doesn't open.
     */
    public void openFileBrowser(ServerInfo serverInfo, Metadata folderMetadata) {
        try {
            FolderListFragment fragment = new FolderListFragment();
            fragment.serverInfo = serverInfo;
            fragment.folderMetadata = folderMetadata;
            String serverKey = AppHelper.metadataKey(folderMetadata);

            // On TV or tablet the browser goes into this fragment's own container through the
            // child manager, and the list loses focus afterwards. On phones the parent manager
            // hosts it.
            FragmentManager fragmentManager = AppHelper.isTvOrTablet(getContext())
                    ? getChildFragmentManager()
                    : getParentFragmentManager();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(ViewIds2.fragmentContainer, fragment, serverKey);
            // Lets the fragment manager optimise this transaction together with others committed
            // in the same batch.
            transaction.setReorderingAllowed(true);
            transaction.addToBackStack(serverKey);
            transaction.commit();

            if (AppHelper.isTvOrTablet(getContext())) {
                disableFocus();
            }
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }
    }

    public void openServer(ServerInfo serverInfo) {
        // Every protocol other than local and external storage is first added to the launcher's
        // dynamic shortcuts.
        if (!serverInfo.getProtocol().equals(StorageProtocol.ProtocolTypeLocal)
                && !serverInfo.getProtocol().equals(StorageProtocol.ProtocolTypeExternalStorage)) {
            ShortcutHelper shortcutHelper = new ShortcutHelper(requireContext());
            shortcutHelper.updateDynamicShortcuts(serverInfo);
        }

        // The list's copy takes the stored login, which a login prompt may have remembered since
        // the list was loaded.
        ServerInfo stored = new ServerRepository(requireContext()).getServerInfo(serverInfo.getId());
        // putAll overwrites matching keys but keeps any extras that the stored record lacks. A
        // server that is no longer in the repository is opened with the list's copy as it is.
        if (stored != null) serverInfo.getExtras().putAll(stored.getExtras());

        // Temporary SMB login values and S3 bucket, host and region values are removed from the
        // extras before the file client is built from this ServerInfo.
        serverInfo.getExtras().remove("SMB_TEMP_LOGIN_NAME_KEY");
        serverInfo.getExtras().remove("SMB_TEMP_LOGIN_PASSWD_KEY");
        serverInfo.getExtras().remove("S3_BUCKET_NAME");
        serverInfo.getExtras().remove("S3_HOST_LINK");
        serverInfo.getExtras().remove("S3_REGION_NAME");

        // MetadataHelper picks the file client for the server's protocol, and the data of its root
        // is used as the Metadata of the starting folder.
        Metadata metadata = (Metadata) MetadataHelper.getFileClient(getContext(), serverInfo).getRoot().data;
        openFileBrowser(serverInfo, metadata);
    }

    /**
     * Reloads folder favorites. When favorites appear, the section is inserted at index 0 so it
     * stays above the servers; when the list becomes empty, the section is detached. Example:
     * going from 0 to 2 favorites attaches the section and sets hasFavorites, and going back to 0
     * removes it again. The whole adapter is redrawn in every case.
     */
    public void refreshFavorites() {
        List<FavoriteItem> favorites = loadFavorites();
        if (favorites.size() > 0) {
            favoritesSection.setItems(favorites);
            if (!hasFavorites) {
                adapter.addSection(0, favoritesSection);
                hasFavorites = true;
            }
        } else {
            if (hasFavorites) {
                adapter.removeSection(favoritesSection);
                hasFavorites = false;
            }
        }

        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    /**
     * Reloads the supported servers. A list that becomes non-empty appends the servers section at
     * the current section count, which puts it below favorites; an empty list detaches the section
     * but leaves its old servers inside it. setServers runs on every non-empty reload, whether or
     * not the section was just attached.
     */
    public void refreshServers() {
        List<ServerInfo> serverList = new ArrayList<>();
        ServerRepository repo = new ServerRepository(getContext());
        for (ServerInfo server : repo.getAllServers()) {
            if (AppHelper.isSupportedProtocol(server)) {
                serverList.add(server);
            }
        }
        servers = serverList;
        if (servers.size() > 0) {
            if (!hasServers) {
                int index = adapter.getSectionCount();
                adapter.addSection(index, serversSection);
                hasServers = true;
            }

            serversSection.setServers(servers);
        } else {
            if (hasServers) {
                adapter.removeSection(serversSection);
                hasServers = false;
            }
        }

        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    //------------------------------------------------------------------------
    // Events
    //------------------------------------------------------------------------

    public void restoreFocus() {
        // Undoes disableFocus when a folder closes. Focus goes back to the row that was last
        // tapped, or to the list itself when there is no such row or it refuses focus. Without a
        // view, only the flag is reset, so a later onViewCreated keeps the list focusable.
        focusable = true;
        if (getView() == null) { return; }
        recyclerView.setFocusable(true);
        recyclerView.setFocusableInTouchMode(true);
        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        if (focusedView == null || !focusedView.requestFocus()) {
            recyclerView.requestFocus();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The work observer is set up here and not with the view, so progress is tracked for the
        // fragment's whole life until onDestroy.
        Context context = requireContext();
        workTracker = new BackupScheduler(context);
        observeWork(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // TV and tablets get their own layout; openFileBrowser relies on the fragment container it
        // provides for child browsers.
        boolean isTablet = AppHelper.isTvOrTablet(requireContext());
        return inflater.inflate(isTablet ? StringIds.serverListTvLayout : StringIds.serverListLayout, container, false);
    }

    @Override
    public void onDestroy() {
        // Removes the observer that onCreate registered.
        workTracker.removeWorkObserver(ServerListFragment.this);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Focus state is saved only on TV or tablet; anywhere else, a restore reads the default of
        // true.
        if (AppHelper.isTvOrTablet(requireContext())) {
            outState.putBoolean("SAVED_STATE_INSTANCE_FOCUSABLE", focusable);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = requireContext();

        if (savedInstanceState != null) {
            Utils.logDebug("ServerListFragment restore from saved state");
            // A recreated fragment keeps the list unfocusable if a folder was open when its state
            // was saved.
            focusable = savedInstanceState.getBoolean("SAVED_STATE_INSTANCE_FOCUSABLE", true);

        }

        // Performs the same filtered load as refreshServers, done here before the adapter exists.
        List<ServerInfo> serverList = new ArrayList<>();
        ServerRepository repo = new ServerRepository(context);
        for (ServerInfo server : repo.getAllServers()) {
            if (AppHelper.isSupportedProtocol(server)) {
                serverList.add(server);
            }
        }
        servers = serverList;

        adapter = new ReorderableAdapter(context);

        // Both sections call back into this fragment. A collapse toggle redraws everything, and a
        // tap remembers the tapped row for restoreFocus before opening it. A long press or a menu
        // button opens the popup.
        favoritesSection = new QuickAccessSection(context, new QuickAccessSection.QuickAccessListener() {
            @Override
            public void onCollapsedChanged(boolean success) {
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onItemLongClick(View view, FavoriteItem favorite) {
                showFavoriteMenu(view, favorite);
            }

            @Override
            public void onItemClick(View view, FavoriteItem favorite) {
                focusedView = view;
                ServerInfo serverInfo = favorite.getServerInfo();
                openFileBrowser(serverInfo, favorite.getMetadata());
            }

            @Override
            public void onMenuClick(View view, FavoriteItem favorite) {
                showFavoriteMenu(view, favorite);
            }
        });

        // The initial build attaches favorites first and servers second; refreshFavorites
        // inserting at 0 and refreshServers appending keep that order later.
        List<FavoriteItem> favoriteList = loadFavorites();
        if (favoriteList.size() > 0) {
            hasFavorites = true;
            favoritesSection.setItems(favoriteList);
            adapter.addSection(favoritesSection);
        }

        serversSection = new ConnectionSection(context, new ConnectionSection.ConnectionListener() {
            @Override
            public void onCollapsedChanged(boolean success) {
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onItemClick(View view, ServerInfo server, Metadata metadata) {
                focusedView = view;
                openServer(server);
            }

            @Override
            public void onItemLongClick(View view, ServerInfo server, Metadata metadata) {
                showServerMenu(view, server);
            }

            @Override
            public void onMenuClick(View view, ServerInfo server) {
                showServerMenu(view, server);
            }
        });

        if (servers.size() > 0) {
            serversSection.setServers(servers);
            adapter.addSection(serversSection);
            hasServers = true;
        }

        recyclerView = view.findViewById(ViewIds2.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Attach the touch helper
        ReorderTouchCallback callback = new ReorderTouchCallback(adapter);
        callback.setLongPressDragEnabled(true);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

        setupToolbar(view);
        updateEmptyView();

        // disableFocus needs recyclerView, so the saved focus state is applied only after the list
        // is set up.
        if (!focusable) {
            disableFocus();
        }


        // Shows the current work state immediately instead of waiting for the observer's next
        // update.
        WorkInfo workInfo = workTracker.getWorkInfo();
        if (workInfo != null) {
            showWorkProgress(workInfo);
        }

        TextView statusText = view.findViewById(ViewIds2.statusText);
        // Tapping the status text opens the list of background tasks.
        statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWorkerDialog();
            }
        });
    }
}
