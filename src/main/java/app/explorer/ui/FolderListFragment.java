package app.explorer.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.Result2;
import app.common.AppConstants.LayoutType;
import app.common.AppConstants.SortField;
import app.common.AppConstants.SortOrder;
import app.common.ResourceIdsPrimary;
import app.common.ResourceIdsSecondary;
import app.common.StorageProtocol;
import app.common.StringIds;
import app.dialog.FileActions;
import app.dialogs.FileListDialog;
import app.drive.ProviderException;
import app.prefs.AppHelper;
import app.prefs.AppPreferences;
import app.prefs.BackgroundTasks;
import app.prefs.StoragePaths;
import app.prefs.StorageVolumes;
import app.sync.SyncPaths;
import app.sync.TransferDialogFragment;
import app.transfer.TransferManager;
import app.transfer.TransferProgressDialog;
import app.transfer.TransferTask2;
import app.util.FileHelper;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.R;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import v4.FileListAdapter;

/**
 * Lists one folder of serverInfo. Callers set serverInfo and folderMetadata before adding it; both
 * are saved across recreation. Subfolders are pushed onto the same container's back stack, so Back
 * returns to this folder. Local deletes outside the trash move the items to the volume's trash.
 */
public class FolderListFragment extends Fragment {
    public ServerInfo serverInfo;
    public Metadata folderMetadata;
    public boolean isDestroyed;
    public boolean inTrash;

    static final int ACTION_SEARCH = 1, ACTION_NEW_FOLDER = 2, ACTION_NEW_FILE = 3, ACTION_SELECT_ALL = 4;
    static final int ACTION_RENAME = 5, ACTION_DELETE = 6, ACTION_RESTORE = 7, ITEM_OPEN = 8, ITEM_INFO = 9;
    static final int ACTION_COMPRESS = 10, ACTION_NEW_SYNC = 11;

    Toolbar toolbar;
    RecyclerView recyclerView;
    private ProgressBar progressBar;
    private FileListAdapter adapter;
    private List<Metadata> items = new ArrayList<>();
    private LayoutType layoutType = LayoutType.GRID_LAYOUT_MANAGER;
    private SortField sortField = SortField.SortByName;
    private SortOrder sortOrder = SortOrder.SortOrderAscending;
    private boolean selectMode;

    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            exitSelectMode();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            serverInfo = savedInstanceState.getParcelable("SAVED_STATE_INSTANCE_SERVER_INFO");
            folderMetadata = savedInstanceState.getParcelable("SAVED_STATE_INSTANCE_FOLDER");
        }
        String pref = AppPreferences.getStringPref(requireContext(), "LAYOUT_TYPE");
        String type = AppPreferences.getStringPref(requireContext(), "SORT_TYPE");
        String order = AppPreferences.getStringPref(requireContext(), "SORT_ORDER");
        // Unknown names are logged and the defaults kept.
        try {
            if (Utils.isNotEmpty(pref)) layoutType = LayoutType.valueOf(pref);
            if (Utils.isNotEmpty(type)) sortField = SortField.valueOf(type);
            if (Utils.isNotEmpty(order)) sortOrder = SortOrder.valueOf(order);
        } catch (Exception e) {
            Utils.logThrowable(e);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("SAVED_STATE_INSTANCE_SERVER_INFO", serverInfo);
        outState.putParcelable("SAVED_STATE_INSTANCE_FOLDER", folderMetadata);
    }

    /**
     * Toolbar, progress bar and list, built in code like MainActivity's content. The hidden
     * drag_file_info_layout is what FileListAdapter draws as the drag shadow.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout dragInfo = new LinearLayout(context);
        dragInfo.setId(R.id.drag_file_info_layout);
        dragInfo.setVisibility(View.INVISIBLE);
        ImageView dragPreview = new ImageView(context);
        dragPreview.setId(R.id.drag_preview);
        dragInfo.addView(dragPreview, new LinearLayout.LayoutParams(96, 96));
        for (int id : new int[]{R.id.drag_name, R.id.drag_num_selected}) {
            TextView text = new TextView(context);
            text.setId(id);
            text.setPadding(12, 0, 0, 0);
            dragInfo.addView(text);
        }

        toolbar = new Toolbar(context);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        recyclerView = new RecyclerView(context);
        recyclerView.setFocusable(true);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(toolbar);
        content.addView(progressBar);
        content.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        TypedValue background = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(background.data);
        // Keeps touches from reaching the screen this folder is stacked over.
        root.setClickable(true);
        root.addView(dragInfo);
        root.addView(content);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        inTrash = folderMetadata.getPath().startsWith("$Owlfiles Trash ID$");

        toolbar.setTitle(folderMetadata.getName());
        Menu actions = toolbar.getMenu();
        actions.add(Menu.NONE, ACTION_SEARCH, 0, android.R.string.search_go);
        actions.add(Menu.NONE, ACTION_NEW_FOLDER, 1, ResourceIdsPrimary.newFolderTitle);
        actions.add(Menu.NONE, ACTION_NEW_FILE, 2, "New file");
        actions.add(Menu.NONE, ACTION_SELECT_ALL, 3, android.R.string.selectAll);
        actions.add(Menu.NONE, ACTION_RENAME, 4, "Rename");
        actions.add(Menu.NONE, ACTION_DELETE, 5, ResourceIdsPrimary.deleteLabel);
        actions.add(Menu.NONE, ACTION_RESTORE, 6, "Restore").setVisible(inTrash);
        actions.add(Menu.NONE, ACTION_COMPRESS, 7, "Compress");
        // The Synced folder lists one folder per sync job; a new job is made here.
        actions.add(Menu.NONE, ACTION_NEW_SYNC, 8, StringIds.sync_new_title)
                .setVisible(folderMetadata.getPath().equals(SyncPaths.getSyncDir() + "/"));
        toolbar.setOnMenuItemClickListener(this::onActionSelected);

        adapter = new FileListAdapter(serverInfo, requireActivity());
        adapter.setListener(new FileListAdapter.ItemActionListener() {
            @Override
            public void onItemClick(View v, int position) {
                Metadata metadata = adapter.getItem(position);
                if (selectMode) {
                    adapter.toggleSelection(metadata);
                    adapter.notifyItemChanged(position);
                } else if (metadata.isFolder()) {
                    openFolder(metadata);
                } else {
                    new FileActions(requireActivity(), FolderListFragment.this, serverInfo, folderMetadata, items).open(metadata);
                }
            }

            @Override
            public void onDragStart2(View v, int position) {
                // A long press starts the drag and also the selection mode with the pressed item.
                enterSelectMode(adapter.getItem(position));
            }

            @Override
            public void onItemButtonClick(View v, int position) {
                showItemMenu(v, adapter.getItem(position));
            }

            @Override
            public void onDrop(View v, int position, DragEvent event, ServerInfo serverInfoSrc, List<Metadata> src) {
                moveFiles(serverInfoSrc, src, adapter.getItem(position));
            }
        });
        // Drops on the list itself go into this folder.
        recyclerView.setOnDragListener(new FileDragListener(requireContext(), recyclerView, folderMetadata,
                (event, serverInfoSrc, files) -> moveFiles(serverInfoSrc, files, folderMetadata)));
        setLayout(layoutType);
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
        reloadFolder();
    }

    @Override
    public void onDestroy() {
        isDestroyed = true;
        if (adapter != null) {
            adapter.cancelPendingLoads();
        }
        super.onDestroy();
    }

    /**
     * Lists the folder on a background thread, then drops hidden items unless the preference shows
     * them and sorts by the current field and order.
     */
    public void reloadFolder() {
        hideLoadingQuietly();
        final Context context = requireContext().getApplicationContext();
        BackgroundTasks.runTask(new BackgroundTasks.Callback() {
            Result2 result;

            @Override
            public void runInBackground() {
                try {
                    result = MetadataHelper.getFileClient(context, serverInfo).listFiles(folderMetadata);
                } catch (Exception e) {
                    Utils.logThrowable(e);
                }
            }

            @Override
            public void onComplete() {
                if (isDestroyed || getView() == null) {
                    return;
                }
                hideLoading();
                // A refused login (code 3) asks for the credentials as the picker does, then lists again.
                if (result != null && result.error instanceof ProviderException
                        && ((ProviderException) result.error).getErrorCode() == 3) {
                    FileListDialog.showCredentialsDialog(FolderListFragment.this, serverInfo,
                            (ProviderException) result.error, FolderListFragment.this::reloadFolder);
                    return;
                }
                if (result == null || !result.success || result.data == null) {
                    Toast.makeText(context, ResourceIdsPrimary.listFolderFailed, Toast.LENGTH_LONG).show();
                    return;
                }
                List<Metadata> list = new ArrayList<>();
                boolean showHidden = AppPreferences.isShowHiddenFiles(context);
                for (Metadata item : (List<Metadata>) result.data) {
                    if (showHidden || !item.isHidden()) {
                        list.add(item);
                    }
                }
                items = list;
                showItems();
            }
        });
    }

    private void showItems() {
        AppHelper.parallelSort(items, sortField, sortOrder);
        List<Metadata> selected = new ArrayList<>(adapter.getSelectedItems());
        adapter.replaceItems(items);
        // Items still listed stay selected after a reload.
        for (Metadata m : selected) {
            if (items.contains(m)) adapter.select(m);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Choosing the current field again flips the order; a new field starts ascending. Both are
     * stored in SORT_TYPE and SORT_ORDER.
     */
    public void sortBy(SortField field, Menu menu) {
        if (field == sortField) {
            sortOrder = (sortOrder == SortOrder.SortOrderAscending) ? SortOrder.SortOrderDescending : SortOrder.SortOrderAscending;
        } else {
            sortField = field;
            sortOrder = SortOrder.SortOrderAscending;
        }
        AppPreferences.putStringPref(getContext(), "SORT_TYPE", sortField.toString());
        AppPreferences.putStringPref(getContext(), "SORT_ORDER", sortOrder.toString());
        showItems();
    }

    /**
     * Grid columns follow StorageListFragment: 6 or 4 on large displays, 4 or 3 otherwise. Rows are
     * inflated per mode, so the adapter is set again.
     */
    public void setLayout(LayoutType type) {
        layoutType = type;
        AppPreferences.putStringPref(getContext(), "LAYOUT_TYPE", type.toString());
        if (type == LayoutType.GRID_LAYOUT_MANAGER) {
            boolean landscape = AppHelper.isLandscape(requireContext());
            int columns = AppHelper.isLargeDisplay(requireContext()) ? (landscape ? 6 : 4) : (landscape ? 4 : 3);
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columns));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
        adapter.setViewMode(type);
        recyclerView.setAdapter(adapter);
    }

    public void restoreFocus() {
        if (recyclerView != null) {
            recyclerView.requestFocus();
        }
    }

    /**
     * Shows the progress bar while an operation runs; callers call it first and hideLoading when
     * the operation ends.
     */
    public void hideLoadingQuietly() {
        if (getView() != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (getView() != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Drops deleted items from the shown list before the delayed reload.
     */
    public void deleteFiles(List files) {
        items.removeAll(files);
        adapter.replaceItems(items);
        adapter.notifyDataSetChanged();
    }

    private void enterSelectMode(Metadata metadata) {
        selectMode = true;
        backCallback.setEnabled(true);
        adapter.setSelectMode(true);
        if (metadata != null && adapter.isSelectable(metadata)) adapter.select(metadata);
        adapter.notifyDataSetChanged();
    }

    public void exitSelectMode() {
        selectMode = false;
        backCallback.setEnabled(false);
        adapter.setSelectMode(false);
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
    }

    private void openFolder(Metadata metadata) {
        adapter.cancelPendingLoads();
        FolderListFragment fragment = new FolderListFragment();
        fragment.serverInfo = serverInfo;
        fragment.folderMetadata = metadata;
        String tag = AppHelper.metadataKey(metadata);
        getParentFragmentManager().beginTransaction()
                .add(((View) requireView().getParent()).getId(), fragment, tag)
                .setReorderingAllowed(true)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * The selection, or the item alone when nothing is selected.
     */
    private List<Metadata> targets(Metadata item) {
        List<Metadata> list = new ArrayList<>(adapter.getSelectedItems());
        if (item != null && !list.contains(item)) list.add(item);
        return list;
    }

    private boolean onActionSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == ACTION_SEARCH) {
            FileSearchDialog dialog = new FileSearchDialog();
            dialog.serverInfo = serverInfo;
            dialog.selectedMetadata = folderMetadata;
            dialog.metadataList = items;
            dialog.show(getParentFragmentManager(), "SearchFragment");
        } else if (id == ACTION_NEW_FOLDER) {
            EditText name = new EditText(getContext());
            new AlertDialog.Builder(requireContext()).setTitle(ResourceIdsPrimary.newFolderTitle).setView(name)
                    .setPositiveButton(android.R.string.ok, new CreateFolderListener(this, name, getContext()))
                    .setNegativeButton(android.R.string.cancel, null).show();
        } else if (id == ACTION_NEW_FILE) {
            LinearLayout layout = new LinearLayout(getContext());
            EditText name = new EditText(getContext());
            EditText ext = new EditText(getContext());
            layout.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3));
            layout.addView(ext, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            new AlertDialog.Builder(requireContext()).setView(layout)
                    .setPositiveButton(android.R.string.ok, new CreateFileListener(this, name, ext, getContext()))
                    .setNegativeButton(android.R.string.cancel, null).show();
        } else if (id == ACTION_NEW_SYNC) {
            TransferDialogFragment dialog = new TransferDialogFragment(null, task -> {
                if (!isDestroyed) reloadFolder();
            });
            if (!AppHelper.isLargeDisplay(getContext())) {
                dialog.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.dialogStyle);
            }
            dialog.show(getParentFragmentManager(), "SyncSettingFragment");
        } else if (id == ACTION_SELECT_ALL) {
            enterSelectMode(null);
            adapter.selectAll();
            adapter.notifyDataSetChanged();
        } else if (adapter.getSelectedItems().isEmpty()) {
            Toast.makeText(getContext(), ResourceIdsPrimary.noSelectionMessage, Toast.LENGTH_SHORT).show();
        } else if (id == ACTION_RENAME) {
            rename(targets(null));
        } else if (id == ACTION_DELETE) {
            confirmDelete(targets(null));
        } else if (id == ACTION_RESTORE) {
            restoreFiles(targets(null));
        } else if (id == ACTION_COMPRESS) {
            // FileActions.compressFiles writes the zip into this folder, then leaves select mode.
            List<Metadata> selected = targets(null);
            EditText name = new EditText(getContext());
            new AlertDialog.Builder(requireContext()).setTitle("Compress").setView(name)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> new FileActions(requireActivity(), this, serverInfo, folderMetadata, items)
                            .compressFiles(selected, name.getText().toString().trim()))
                    .setNegativeButton(android.R.string.cancel, null).show();
        }
        return true;
    }

    private void showItemMenu(View anchor, Metadata metadata) {
        PopupMenu popup = new PopupMenu(requireContext(), anchor);
        Menu menu = popup.getMenu();
        menu.add(Menu.NONE, ITEM_OPEN, 0, StringIds.open);
        menu.add(Menu.NONE, ACTION_RENAME, 1, "Rename");
        menu.add(Menu.NONE, ACTION_DELETE, 2, ResourceIdsPrimary.deleteLabel);
        menu.add(Menu.NONE, ACTION_RESTORE, 3, "Restore").setVisible(inTrash);
        menu.add(Menu.NONE, ITEM_INFO, 4, "Info");
        popup.setOnMenuItemClickListener(menuItem -> {
            int id = menuItem.getItemId();
            if (id == ITEM_OPEN) {
                if (metadata.isFolder()) openFolder(metadata);
                else new FileActions(requireActivity(), this, serverInfo, folderMetadata, items).open(metadata);
            } else if (id == ACTION_RENAME) {
                rename(targets(metadata));
            } else if (id == ACTION_DELETE) {
                confirmDelete(targets(metadata));
            } else if (id == ACTION_RESTORE) {
                restoreFiles(targets(metadata));
            } else if (id == ITEM_INFO) {
                FileInfoDialog dialog = new FileInfoDialog();
                dialog.setServerInfo(serverInfo);
                dialog.setMetadata(metadata);
                dialog.setTask(metadata.getExtraInfo());
                dialog.show(getParentFragmentManager(), "FileInfoFragment");
            }
            return true;
        });
        popup.show();
    }

    /**
     * One item gets a plain name dialog; several go to the batch rename sheet.
     */
    private void rename(List<Metadata> files) {
        if (files.size() > 1) {
            RenameDialogFragment sheet = new RenameDialogFragment();
            sheet.serverInfo = serverInfo;
            sheet.files = files;
            sheet.host = this;
            sheet.show(getParentFragmentManager(), "RenameFragment");
            return;
        }
        Metadata item = files.get(0);
        EditText name = new EditText(getContext());
        name.setText(item.getName());
        new AlertDialog.Builder(requireContext()).setView(name)
                .setPositiveButton(android.R.string.ok, (d, w) -> runAndReload(() -> {
                    String newName = name.getText().toString().trim();
                    if (!Utils.isValidFileName(newName)) return false;
                    FileClient client = MetadataHelper.getFileClient(getContext(), serverInfo);
                    // A name another item of the item's own folder has is refused, so that item is not replaced.
                    List<Metadata> listed = client.listFiles(item.getParent() != null ? item.getParent() : folderMetadata).data;
                    if (listed == null) return false;
                    for (Metadata m : listed) {
                        if (m.getName().equals(newName) && !newName.equals(item.getName())) return false;
                    }
                    return client.rename(item, newName).success;
                }, ResourceIdsPrimary.renameErrorTitle, ResourceIdsPrimary.renameErrorMessage))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private void confirmDelete(List<Metadata> files) {
        boolean toTrash = !inTrash && StorageProtocol.ProtocolTypeLocal.equals(serverInfo.getProtocol());
        new AlertDialog.Builder(requireContext()).setTitle(ResourceIdsPrimary.deleteTitle)
                .setMessage(ResourceIdsPrimary.deleteConfirmMessage)
                .setPositiveButton(ResourceIdsPrimary.deleteLabel, toTrash
                        ? (d, w) -> runAndReload(() -> moveToTrash(files))
                        : new TrashConfirmListener(this, files))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private interface Operation {
        boolean run() throws Exception;
    }

    /**
     * Runs op in the background, then leaves select mode and reloads; a false result or an
     * exception shows the error dialog.
     */
    private void runAndReload(Operation op) {
        runAndReload(op, ResourceIdsPrimary.errorTitle, ResourceIdsPrimary.unknownError);
    }

    private void runAndReload(Operation op, int errorTitle, int errorMessage) {
        hideLoadingQuietly();
        final Context context = requireContext();
        BackgroundTasks.runTask(new BackgroundTasks.Callback() {
            boolean ok;

            @Override
            public void runInBackground() {
                try {
                    ok = op.run();
                } catch (Exception e) {
                    Utils.logThrowable(e);
                }
            }

            @Override
            public void onComplete() {
                context.sendBroadcast(new Intent("com.alrinex.owlfiles.action.TRASH_UPDATED"));
                if (isDestroyed) return;
                if (!ok) Utils.showDialogResAsync(context, errorTitle, errorMessage);
                exitSelectMode();
                reloadFolder();
            }
        });
    }

    /**
     * Moves each local item into the trash of the volume holding it and records its original path.
     * A name already in the trash gets a numbered name through FileHelper.uniqueFile: "a-1.txt".
     */
    private boolean moveToTrash(List<Metadata> files) {
        Context context = requireContext();
        TrashDatabase db = new TrashDatabase(context);
        boolean ok = true;
        for (Metadata m : files) {
            File src = new File(m.getPath());
            String volumeId = "Local~InternalStorage";
            for (Map.Entry<String, File> volume : StorageVolumes.getStorageMap(context).entrySet()) {
                if (src.getPath().startsWith(volume.getValue().getPath() + "/")) volumeId = volume.getKey();
            }
            String trashPath = StoragePaths.getVolumeTrashPath(context, volumeId);
            File dest = trashPath == null ? null : FileHelper.uniqueFile(new File(trashPath), src.getName());
            if (dest != null && src.renameTo(dest)) {
                TrashItem item = new TrashItem();
                item.setPath(dest.getPath());
                item.setOriginalPath(src.getPath());
                db.insert(item);
            } else {
                ok = false;
            }
        }
        return ok;
    }

    private void restoreFiles(List<Metadata> files) {
        runAndReload(() -> {
            TrashDatabase db = new TrashDatabase(requireContext());
            List<TrashItem> records = db.loadAll();
            boolean ok = true;
            for (Metadata m : files) {
                String path = new File(m.getPath()).getPath();
                TrashItem record = null;
                for (TrashItem r : records) if (r.getPath().equals(path)) record = r;
                File dest = record == null ? null : new File(record.getOriginalPath());
                if (dest != null && !dest.exists() && (dest.getParentFile().exists() || dest.getParentFile().mkdirs())
                        && new File(path).renameTo(dest)) {
                    db.deleteById(record);
                } else {
                    ok = false;
                }
            }
            return ok;
        });
    }

    /**
     * Items from this server are moved by its client; items from another server are moved by a
     * transfer task with its progress dialog.
     */
    private void moveFiles(ServerInfo source, List<Metadata> files, Metadata target) {
        if (target == null || !target.isFolder()) return;
        if (source.getId().equals(serverInfo.getId())) {
            runAndReload(() -> MetadataHelper.getFileClient(getContext(), serverInfo).move(files, target).success);
        } else {
            TransferProgressDialog dialog = new TransferProgressDialog(getContext());
            TransferManager manager = TransferManager.getInstance();
            manager.setProgressDialog(dialog);
            manager.enqueue(new TransferTask2(getContext(), source, files, serverInfo, target));
            dialog.show();
        }
    }
}
