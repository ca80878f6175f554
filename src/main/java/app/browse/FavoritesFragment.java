/*
 * Shows the saved favorites or the recent items from FavoritesDatabase in a RecyclerView, and a
 * segmented control in the toolbar switches between the two lists. Row clicks, long clicks and
 * drag reordering come back from FileListAdapter through the ItemListener methods. They open
 * folders, show file actions, or drive an edit mode in which the selected rows can be removed or
 * sent to another location through TransferManager. The category, the grid or list layout and the
 * hide-recents choice are kept in AppPreferences, while favoriteType, items and the adapter are
 * shared state that reloadList and the toolbar handlers update together. onViewCreated must run
 * before any other method here, since it creates the list, adapter, touch callback and toolbar
 * they all use.
 */
package app.browse;

import static app.browse.FavoriteItem.Category.Favorites;
import static app.browse.FavoriteItem.Category.Recents;
import static app.common.AppConstants.LayoutType.GRID_LAYOUT_MANAGER;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.about.MainActivity;
import app.common.AppConstants;
import app.common.LayoutIds2;
import app.common.MenuRes;
import app.common.ResourceIdsPrimary;
import app.common.StorageProtocol;
import app.common.ViewIds;
import app.common.ViewIds2;
import app.dialog.FileActions;
import app.dialogs.FileListDialog;
import app.dialogs.SourcePickerFragment;
import app.explorer.ui.FileInfoDialog;
import app.explorer.ui.FolderListFragment;
import app.prefs.AppHelper;
import app.prefs.AppPreferences;
import app.prefs.StoragePaths;
import app.storage.ServerRepository;
import app.transfer.TransferManager;
import app.transfer.TransferProgressDialog;
import app.transfer.TransferTask;
import app.ui2.ReorderTouchCallback;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Registered with the adapter as its listener in onViewCreated, so row events from FileListAdapter
 * arrive in onItemClick, onItemLongClick, onItemMenuClick and onOrderChanged.
 */
public class FavoritesFragment extends Fragment implements FileListAdapter.ItemListener {

    private FileListAdapter adapter;

    /**
     * Created in onViewCreated; its long-press drag flag is switched on only while favorites are
     * shown.
     */
    private ReorderTouchCallback touchCallback;

    /**
     * Adapter position of the last clicked row, which requestListFocus uses to put focus back on
     * that row.
     */
    private int focusedPosition;

    private RecyclerView recyclerView;

    /**
     * The same list handed to the adapter, so click positions index into it; it is replaced on
     * every reload.
     */
    private List<FavoriteItem> items;

    /**
     * Defaults to Recents; a fragment the system recreates goes through the no-arg constructor and
     * starts from this default.
     */
    private FavoriteItem.Category favoriteType = Recents;

    private AppConstants.LayoutType layoutType = GRID_LAYOUT_MANAGER;

    private Toolbar toolbar;

    private boolean editMode;

    /**
     * Cleared when a folder opens over the list on TV or tablet; saved and restored across
     * recreation in onSaveInstanceState and onViewCreated.
     */
    private boolean focusable = true;

    public FavoritesFragment() {
    }

    public FavoritesFragment(FavoriteItem.Category type) {
        this.favoriteType = type;
    }

    /**
     * Sets the drag flag from the favoriteType field but loads the given category, so callers must
     * update the field first; the checked-change listener sets it before it calls this.
     */
    private void reloadList(FavoriteItem.Category category) {

        // Reordering by drag is only allowed for favorites
        if (favoriteType.equals(Favorites)) {
            touchCallback.setLongPressDragEnabled(true);
        } else {
            touchCallback.setLongPressDragEnabled(false);
        }

        // A fresh database object is opened for each reload.
        items = new app.browse.FavoritesDatabase(getContext()).listFavorites(category);

        adapter.setItems(items);
        // A full refresh, because the whole list was replaced rather than changed item by item.
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the toolbar menu from scratch for the current mode, so calling it twice leaves no
     * duplicate items.
     */
    private void updateToolbar() {

        Menu menu = toolbar.getMenu();
        // Cleared before inflating, because inflateMenu adds to the items already in the menu.
        menu.clear();

        TextView hintText = toolbar.findViewById(ViewIds2.hintText);
        SegmentedGroup segmentedGroup = toolbar.findViewById(ViewIds2.segmentedGroup);

        if (editMode) {

            toolbar.setNavigationIcon(ViewIds.editNavigationIcon);

            toolbar.inflateMenu(MenuRes.menuEdit);

            segmentedGroup.setVisibility(View.GONE);
            hintText.setVisibility(View.GONE);

            MenuItem editAction = menu.findItem(ViewIds2.editAction);

            // The edit action deletes the selection in either category, and only its icon and
            // title follow the category shown.
            if (favoriteType.equals(Recents)) {

                editAction.setIcon(ViewIds.recentsActionIcon);
                editAction.setTitle(ResourceIdsPrimary.recentsActionTitle);

            } else {

                editAction.setIcon(ViewIds.favoritesActionIcon);
                editAction.setTitle(ResourceIdsPrimary.favoritesActionTitle);

            }

        } else {

            toolbar.setNavigationIcon(null);

            toolbar.inflateMenu(MenuRes.menuMain);

            // When recents are hidden, the segmented control gives way to a plain hint text.
            boolean hideRecents = AppPreferences.getBooleanPref(getContext(), "HIDE_RECENTS");

            if (hideRecents) {
                hintText.setVisibility(View.VISIBLE);
                segmentedGroup.setVisibility(View.GONE);
            } else {
                hintText.setVisibility(View.GONE);
                segmentedGroup.setVisibility(View.VISIBLE);
            }

            MenuItem hideRecentsItem = menu.findItem(ViewIds2.hideRecentsItem);

            // findItem returns null when the inflated menu has no item with that id, so the title
            // is only set when the item exists.
            if (hideRecentsItem != null) {
                if (hideRecents) {
                    hideRecentsItem.setTitle(ResourceIdsPrimary.showRecentsTitle);
                } else {
                    hideRecentsItem.setTitle(ResourceIdsPrimary.hideRecentsTitle);
                }
            }
        }

        // An empty title also clears a selection count that updateTitle set during edit mode.
        toolbar.setTitle("");
    }

    /**
     * Deletes the given items from the database, then reloads the current category and resets the
     * count title; the row toggle in onItemMenuClick and the edit action in handleMenuItem both
     * use it.
     */
    private void storeItems(List<FavoriteItem> items) {
        new FavoritesDatabase(getContext()).deleteFavorites(items);
        reloadList(favoriteType);
        updateTitle();
    }

    /**
     * Builds the layout manager for the requested type and records it in layoutType; any type
     * other than GRID_LAYOUT_MANAGER gets a linear list.
     */
    private void applyLayoutManager(AppConstants.LayoutType layoutType) {

        Context context = getContext();

        RecyclerView.LayoutManager layoutManager;

        if (layoutType.equals(GRID_LAYOUT_MANAGER)) {

            WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

            Display display = windowManager.getDefaultDisplay();

            // Column count depends on device type, screen size and orientation
            int gridSize = 6;

            // TV and tablet keep 6 columns, and phones get fewer. For example, a phone without a
            // large display gets 3 columns at ROTATION_0 and 4 at ROTATION_90, and a large one
            // gets 4 and 6.
            if (!AppHelper.isTvOrTablet(context)) {

                boolean large = AppHelper.isLargeDisplay(context);

                if (large) {

                    if (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270) {
                        gridSize = 6;
                    } else {
                        gridSize = 4;
                    }

                } else {

                    if (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270) {
                        gridSize = 4;
                    } else {
                        gridSize = 3;
                    }
                }
            }

            layoutManager = new GridLayoutManager(getActivity(), gridSize);
            this.layoutType = GRID_LAYOUT_MANAGER;

        } else {
            layoutManager = new LinearLayoutManager(getActivity());
            this.layoutType = AppConstants.LayoutType.LINEAR_LAYOUT_MANAGER;
        }

        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * With an empty list only a toast is shown. Otherwise the picked destination folder receives
     * every item in the list through transferItems.
     */
    private void showLocationPicker(List<FavoriteItem> items) {

        if (items.size() > 0) {

            SourcePickerFragment fragment = new SourcePickerFragment();

            fragment.setListener(new FileListDialog.PickListener() {

                public void onFilePicked(ServerInfo destination, Metadata target) {
                    transferItems(items, destination, target);
                }
            });

            fragment.show(getParentFragmentManager(), "LocationPickerFragment");

        } else {
            Toast.makeText(getActivity(), ResourceIdsPrimary.noSelectionMessage, Toast.LENGTH_SHORT).show();
        }
    }

    private void showFileInfo(FavoriteItem item) {
        app.explorer.ui.FileInfoDialog dialog = new FileInfoDialog();
        dialog.setServerInfo(item.getServerInfo());
        dialog.setMetadata(item.getMetadata());
        dialog.show(getParentFragmentManager(), "FileInfoFragment");
    }

    /**
     * Flips the HIDE_RECENTS preference. When recents become hidden, the favorites segment is
     * checked and the stored recents are cleared.
     */
    private void toggleRecents() {

        boolean hideRecents = AppPreferences.getBooleanPref(getContext(), "HIDE_RECENTS");

        SegmentedGroup segmentedGroup = toolbar.findViewById(ViewIds2.segmentedGroup);

        if (hideRecents) {
            // check() fires the segmented group's checked-change listener when the selection
            // changes, which reloads the list and stores the new FAVORITE_TYPE.
            segmentedGroup.check(ViewIds2.recentsButton);
            hideRecents = false;
        } else {
            segmentedGroup.check(ViewIds2.favoritesButton);
            hideRecents = true;
            new app.browse.FavoritesDatabase(getContext()).clearRecents();
        }

        // Written before updateToolbar, which reads the preference back to choose the hint text or
        // the segmented control.
        AppPreferences.putBooleanPref(getContext(), "HIDE_RECENTS", hideRecents);

        updateToolbar();
    }

    private void enterEditMode() {

        editMode = true;

        updateToolbar();

        // Selection is cleared on entry so that no rows stay selected from an earlier edit
        // session.
        adapter.setSelectionMode(true);
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
    }

    private void updateTitle() {

        List<FavoriteItem> selected = adapter.getSelected();

        // An empty selection shows no title rather than "0".
        if (selected.size() == 0) {
            toolbar.setTitle("");
        } else {
            toolbar.setTitle(String.valueOf(selected.size()));
        }
    }

    /**
     * Queues one TransferTask per item, each with a one-element target list and that item's own
     * source server, because favorites can come from different servers. All the tasks share the
     * same destination folder.
     */
    private void transferItems(List<FavoriteItem> items, ServerInfo destination, Metadata target) {

        TransferManager transferManager = TransferManager.getInstance();

        for (FavoriteItem favoriteItem : items) {

            Metadata metadata = favoriteItem.getMetadata();

            List<Metadata> targets = new ArrayList<>();
            targets.add(metadata);

            ServerInfo source = favoriteItem.getServerInfo();

            TransferTask task = new TransferTask(getContext(), source, targets, destination, target);

            transferManager.enqueue(task);
        }

        // The dialog is attached to the manager only after every task has been queued, and is then
        // shown.
        TransferProgressDialog progressDialog = new TransferProgressDialog(getActivity());

        transferManager.setProgressDialog(progressDialog);

        progressDialog.show();
    }

    /**
     * Called while a folder is open over the list on TV or tablet, so that the list and its rows
     * cannot take focus beneath it; requestListFocus undoes this.
     */
    private void disableFocus() {

        focusable = false;

        recyclerView.setFocusable(false);
        recyclerView.setFocusableInTouchMode(false);
        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Builds a folder Metadata for the download path on the server stored under
     * "Local~InternalStorage" and transfers the items there.
     */
    private void copyToInternalStorage(List<FavoriteItem> items) {

        ServerRepository serverRepository = new ServerRepository(getContext());

        ServerInfo target = serverRepository.getServerInfo("Local~InternalStorage");

        Metadata targetFile = new Metadata();

        String rawPath = StoragePaths.getDownloadPath();

        targetFile.setServerId(target.getId());
        targetFile.setProtocolType(StorageProtocol.ProtocolTypeLocal);
        targetFile.setRawPath(rawPath);
        // getName keeps the part after the last separator, so a raw path ending in "/Download"
        // gives the name "Download".
        targetFile.setName(FilenameUtils.getName(rawPath));
        targetFile.setFolder(true);

        transferItems(items, target, targetFile);
    }

    public void refresh() {
        reloadList(favoriteType);
    }

    /**
     * Restores focusability and focuses the last clicked row. If that position is 0, is not laid
     * out, or refuses focus, the list itself takes focus.
     */
    public void requestListFocus() {
        focusable = true;

        recyclerView.setFocusable(true);
        recyclerView.setFocusableInTouchMode(true);
        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        boolean requestResult = false;

        if (focusedPosition > 0) {
            // Returns null when the row at that position has no view holder at the moment, for
            // example when it is scrolled off screen.
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(focusedPosition);
            if (holder != null) {
                requestResult = holder.itemView.requestFocus();
            }
        }

        if (!requestResult) {
            recyclerView.requestFocus();
        }
    }

    public void exitEditMode() {

        // Mirror of enterEditMode: the toolbar goes back to the main menu and all selection is
        // dropped.
        editMode = false;

        updateToolbar();

        adapter.setSelectionMode(false);
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
    }

    /**
     * Saves the layout by the enum's string form, which onViewCreated reads back with valueOf.
     */
    public void setLayoutType(AppConstants.LayoutType layoutType) {

        this.layoutType = layoutType;

        AppPreferences.putStringPref(getContext(), "LAYOUT_TYPE", this.layoutType.toString());

        applyLayoutManager(this.layoutType);

        adapter.setLayoutMode(this.layoutType);

        // Setting the adapter again makes every row bind anew in the new layout mode.
        recyclerView.setAdapter(adapter);
    }

    private void handleMenuItem(@NonNull MenuItem item) {

        if (item.getItemId() == ViewIds2.gridItem) {
            setLayoutType(GRID_LAYOUT_MANAGER);
        } else if (item.getItemId() == ViewIds2.listItem) {
            setLayoutType(AppConstants.LayoutType.LINEAR_LAYOUT_MANAGER);
        } else if (item.getItemId() == ViewIds2.editItem) {
            enterEditMode();
        } else if (item.getItemId() == ViewIds2.clearItem) {
            adapter.selectAll();
            adapter.notifyDataSetChanged();
            updateTitle();
        } else if (item.getItemId() == ViewIds2.editAction) {

            // The edit action deletes the selected items from the database through storeItems;
            // nothing happens when none are selected.
            List<FavoriteItem> items = adapter.getSelected();

            if (items.size() > 0) {
                storeItems(items);
            }

        } else if (item.getItemId() == ViewIds2.moveItem) {

            List<FavoriteItem> items = adapter.getSelected();

            if (items.size() > 0) {
                showLocationPicker(items);
            }

        } else if (item.getItemId() == ViewIds2.hideRecentsItem) {
            toggleRecents();
        }
    }

    /**
     * Keeps the toolbar in the field before updateToolbar and the listeners use it.
     */
    private void setupToolbar(View rootView) {

        Toolbar toolbar = rootView.findViewById(ViewIds2.toolbarView);

        // Inflated here and rebuilt again by updateToolbar at the end of this method.
        toolbar.inflateMenu(MenuRes.menuMain);

        this.toolbar = toolbar;

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {

                handleMenuItem(item);

                return true;
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exitEditMode();
            }
        });

        SegmentedGroup segmentedGroup = toolbar.findViewById(ViewIds2.segmentedGroup);

        // The initial segment is checked before the listener is attached, so setting up the
        // toolbar neither reloads the list nor writes FAVORITE_TYPE.
        if (favoriteType.equals(Favorites)) {
            segmentedGroup.check(ViewIds2.favoritesButton);
        } else {
            segmentedGroup.check(ViewIds2.recentsButton);
        }

        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                FavoriteItem.Category type;

                if (checkedId == ViewIds2.favoritesButton) {
                    type = Favorites;
                } else {
                    type = Recents;
                }

                // Updated before reloadList so the drag flag there matches the newly chosen
                // category.
                favoriteType = type;

                adapter.setSortOrder(type);

                // getActivity is null while the fragment is detached, and the TV screen, which
                // restores this group when it is recreated, is no MainActivity.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).updateFavoritesItem(type, true);
                }

                // Stored as the enum's string form.
                AppPreferences.putStringPref(getContext(), "FAVORITE_TYPE", type.toString());

                reloadList(type);
            }
        });

        updateToolbar();
    }

    @Override
    public void onItemClick(View view, int position) {

        // Kept in every mode so requestListFocus can return to this row later.
        focusedPosition = position;

        FavoriteItem item = items.get(position);
        Metadata metadata = item.getMetadata();
        ServerInfo serverInfo = item.getServerInfo();

        // In edit mode a click only toggles the row's selection and redraws that one row, and
        // never opens the item.
        if (editMode) {
            adapter.toggleSelection(item);
            adapter.notifyItemChanged(position);
            updateTitle();
        } else {

            if (metadata.isFolder()) {
                openFolder(metadata, serverInfo);
            } else {
                showActionDialog(metadata, serverInfo);
            }
        }
    }

    /**
     * Hands the single file with its parent folder to FileActions, with this fragment passed as
     * the host.
     */
    private void showActionDialog(Metadata metadata, ServerInfo serverInfo) {

        List<Metadata> items = new ArrayList<>();
        items.add(metadata);

        Metadata parent = metadata.getParent();

        FileActions fileActions = new FileActions(getActivity(), this, serverInfo, parent, items);

        fileActions.open(metadata);
    }

    private void openFolder(Metadata metadata, ServerInfo serverInfo) {

        FolderListFragment frag = new FolderListFragment();
        frag.serverInfo = serverInfo;
        frag.folderMetadata = metadata;

        // The key serves as both the fragment tag and the back stack entry name, so back
        // navigation pops this folder by its metadata.
        String key = AppHelper.metadataKey(metadata);

        // On TV/tablet layouts the folder is shown inside this fragment
        FragmentManager fragmentManager = AppHelper.isTvOrTablet(getContext()) ? getChildFragmentManager() : getParentFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // add, not replace, keeps this fragment under the folder list. On TV or tablet the child
        // manager puts the folder inside this fragment's own container, and on a phone the
        // parent's manager is used.
        transaction.add(ViewIds2.contentContainer, frag, key);
        transaction.setReorderingAllowed(true);
        transaction.addToBackStack(key);
        transaction.commit();

        if (AppHelper.isTvOrTablet(getContext())) {
            disableFocus();
        }
    }

    /**
     * Renumbers every item from 0 in the adapter's current order and writes each one back. For
     * example, after a drag the three rows C, A, B get the sort orders 0, 1 and 2 in turn.
     */
    @Override
    public void onOrderChanged() {

        app.browse.FavoritesDatabase database = new app.browse.FavoritesDatabase(getContext());

        long sort = 0l;

        for (FavoriteItem item : adapter.getItems()) {

            item.setSortOrder(sort);

            database.updateSortOrder(item);

            sort++;
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        onItemMenuClick(view, position);
    }

    @Override
    public void onItemMenuClick(View view, int position) {

        // Builds a per-row popup whose actions work on just this one item.
        Context context = view.getContext();

        FavoriteItem favoriteItem = items.get(position);
        ServerInfo serverInfo = favoriteItem.getServerInfo();
        Metadata metadata = favoriteItem.getMetadata();

        PopupMenu popup = new PopupMenu(getActivity(), view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Forcing icons to show in a PopupMenu is only available from API 29 (Q).
            popup.setForceShowIcon(true);
        }

        popup.getMenuInflater().inflate(MenuRes.menuPopup, popup.getMenu());

        // The copy-to-device action is made visible only for items that live on neither local nor
        // external storage.
        if (!serverInfo.getProtocol().equals(StorageProtocol.ProtocolTypeLocal) && !serverInfo.getProtocol().equals(StorageProtocol.ProtocolTypeExternalStorage)) {
            MenuItem copyItem = popup.getMenu().findItem(ViewIds2.copyItem);
            if (copyItem != null) {
                copyItem.setVisible(true);
            }
        }

        // On TV and tablet both copy and move are hidden, whatever the protocol; this expects both
        // items to exist in the popup menu.
        if (AppHelper.isTvOrTablet(context)) {
            popup.getMenu().findItem(ViewIds2.copyItem).setVisible(false);
            popup.getMenu().findItem(ViewIds2.locationItem).setVisible(false);
        }

        MenuItem toggleItem = popup.getMenu().findItem(ViewIds2.toggleItem);

        if (favoriteType.equals(Recents)) {
            toggleItem.setIcon(ViewIds.recentsActionIcon);
            toggleItem.setTitle(ResourceIdsPrimary.recentsActionTitle);
        } else {
            toggleItem.setIcon(ViewIds.favoritesActionIcon);
            toggleItem.setTitle(ResourceIdsPrimary.favoritesActionTitle);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == ViewIds2.openFolderItem) {

                    // Opens the folder that contains the item rather than the item itself.
                    Metadata parent = metadata.getParent();

                    openFolder(parent, serverInfo);

                } else if (item.getItemId() == ViewIds2.locationItem) {

                    List<FavoriteItem> items = new ArrayList<>();
                    items.add(favoriteItem);

                    showLocationPicker(items);

                } else if (item.getItemId() == ViewIds2.copyItem) {

                    List<FavoriteItem> items = new ArrayList<>();
                    items.add(favoriteItem);

                    copyToInternalStorage(items);

                } else if (item.getItemId() == ViewIds2.toggleItem) {

                    List<FavoriteItem> items = new ArrayList<>();
                    items.add(favoriteItem);

                    // In the popup the toggle item deletes this single entry from the database,
                    // the same path as the edit action.
                    storeItems(items);

                } else if (item.getItemId() == ViewIds2.detailsItem) {
                    showFileInfo(favoriteItem);
                }

                return true;
            }
        });

        popup.show();
    }

    /**
     * Rebuilds the layout manager so the grid column count follows the new rotation, then scrolls
     * back to the first fully visible row.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        int offset = 0;
        if (recyclerView.getLayoutManager() != null) {
            // The cast also covers grids, since GridLayoutManager extends LinearLayoutManager;
            // NO_POSITION (-1) and position 0 both skip the scroll below.
            offset = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        applyLayoutManager(layoutType);
        recyclerView.setAdapter(adapter);

        if (offset > 0) {
            recyclerView.scrollToPosition(offset);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        int layoutId = AppHelper.isTvOrTablet(requireContext()) ? LayoutIds2.favoritesFragmentTv : LayoutIds2.favoritesFragment;

        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        // Only TV and tablet keep focusability across recreation, and it is restored as true
        // wherever it was not saved.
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
            Utils.logDebug("FavoritesFragment restored from saved state");

            // Defaults to true when the key is missing, for example when state was saved on a
            // phone.
            focusable = savedInstanceState.getBoolean("SAVED_STATE_INSTANCE_FOCUSABLE", true);
        }

        recyclerView = view.findViewById(ViewIds2.recyclerView);

        String layoutPref = AppPreferences.getStringPref(context, "LAYOUT_TYPE");

        // A stored name that valueOf cannot parse is logged, and the current layoutType is kept.
        if (layoutPref != null && !layoutPref.equals("")) {

            try {
                layoutType = AppConstants.LayoutType.valueOf(layoutPref);
            } catch (Exception e) {
                Utils.logThrowable(e);
            }
        }

        applyLayoutManager(layoutType);

        FileListAdapter adapter = new FileListAdapter(context);
        // Every piece of setup below follows favoriteType as set by the constructor, because the
        // stored FAVORITE_TYPE is not read here.
        adapter.setSortOrder(favoriteType);
        adapter.setListener(this);

        FavoritesDatabase database = new FavoritesDatabase(context);
        List<FavoriteItem> items = database.listFavorites(favoriteType);

        adapter.setItems(items);

        adapter.setLayoutMode(layoutType);

        View footerView = getLayoutInflater().inflate(LayoutIds2.listFooter, recyclerView, false);
        adapter.setFooterView(footerView);

        touchCallback = new ReorderTouchCallback(adapter);

        // Same drag rule as reloadList: only favorites can be reordered by long press.
        if (favoriteType.equals(Favorites)) {
            touchCallback.setLongPressDragEnabled(true);
        } else {
            touchCallback.setLongPressDragEnabled(false);
        }

        ItemTouchHelper helper = new ItemTouchHelper(touchCallback);

        helper.attachToRecyclerView(recyclerView);

        // The fields are assigned before setupToolbar, whose listeners and updateToolbar use
        // adapter and items.
        this.adapter = adapter;
        this.items = items;

        recyclerView.setAdapter(adapter);

        setupToolbar(view);

        // Runs last, once recyclerView is assigned, so a folder restored over the list keeps it
        // unfocusable.
        if (!focusable) {
            disableFocus();
        }
    }
}
