/*
 * Lets the user search one storage server's files by name and act on the hits. Submitting a query
 * or changing the scope calls search, which cancels the running task, empties the adapter and
 * submits a new CancellableRunnable to a cached thread pool. The task matches names
 * case-insensitively, either over the caller's metadataList or through the client's search2 from
 * selectedMetadata or the server root. It hands each batch of hits, and a final progress hide, to
 * BackgroundTasks.runAction, and each of these is skipped once the task is cancelled. Tapping a
 * hit opens the folder as a FolderListFragment or opens the file through FileActions, while the
 * item button shows a popup with share, open-with, transfer, copy, favorite and info actions.
 * Dismissing the dialog cancels the pending search.
 */
package app.explorer.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Callback;
import app.util.CancellableRunnable;
import app.util.Utils;

import app.common.AppConstants;
import app.common.AppConstants.LayoutType;
import app.common.LayoutIds;
import app.common.MenuRes;
import app.common.StorageProtocol;
import app.common.StringIds;
import app.common.ViewIds2;


import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import app.dialog.FileActions;

import app.prefs.AppHelper;
import app.prefs.AppPreferences;
import app.prefs.BackgroundTasks;
import app.prefs.StoragePaths;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.Result2;

import app.drive.S3FileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.transfer.TransferItem;
import app.transfer.TransferManager;
import app.transfer.TransferProgressDialog;
import app.transfer.TransferTask;

import org.apache.commons.io.FilenameUtils;

import app.storage.ServerRepository;

import app.browse.FavoritesDatabase;

import app.dialogs.FileListDialog;
import app.dialogs.SourcePickerFragment;

/**
 * Search dialog over the server in serverInfo. The caller sets serverInfo, metadataList and
 * selectedMetadata before showing it. Only serverInfo is saved across recreation, so the other two
 * are null in a recreated instance, which closes.
 */
public class FileSearchDialog extends DialogFragment {
    /**
     * Server being searched; read by ItemMenuClickListener and OpenAfterDownloadCallback, and the
     * only field written in onSaveInstanceState and read back in onCreateView.
     */
    public ServerInfo serverInfo;

    /**
     * A cached pool creates a new thread when none is idle, so a new search does not queue behind
     * an older cancelled task that is still inside search2.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Most recent search task. cancel only sets the task's flag, so an older task may keep
     * running, but its results and its progress hide are dropped.
     */
    private CancellableRunnable searchTask;
    /**
     * Built in onViewCreated from serverInfo and used by search tasks on executor threads.
     */
    private FileClient fileService;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Grid by default; onViewCreated overwrites it with the LAYOUT_TYPE preference when that holds
     * a valid constant name, and applyLayoutManager records the type it applies.
     */
    private AppConstants.LayoutType layoutType = LayoutType.GRID_LAYOUT_MANAGER;
    /**
     * Items of the current folder, filtered directly for the this-folder scope; null in a
     * recreated instance, which makes onViewCreated dismiss.
     */
    public List<Metadata> metadataList;
    /**
     * Start folder for the sub-folder scope; for S3 it is also set as the client's root in the
     * all-folders scope.
     */
    public Metadata selectedMetadata;

    /**
     * Lower-cased current query; the task reads this field each time it matches, not a copy taken
     * when the task was created.
     */
    private String query;
    private v4.FileListAdapter adapter;

    /**
     * search maps the checked radio button to one of these; any id other than the sub-folder and
     * all-folder buttons counts as this folder.
     */
    private enum SearchScope {
        SearchThisFolder,
        SearchSubFolders,
        SearchAllFolders,
    }

    /**
     * Queues a copy of srcList from the source server into folder dest on the destination server
     * through the shared TransferManager, hands it the progress dialog, and returns right after
     * showing it, before the transfer ends.
     */
    private void startTransfer(ServerInfo serverInfoSrc, ServerInfo serverInfoDest, List<Metadata> srcList, Metadata dest) {
        TransferProgressDialog dialog = new TransferProgressDialog(getContext());

        TransferManager manager = TransferManager.getInstance();

        TransferTask task = new TransferTask(getContext(), serverInfoSrc, srcList, serverInfoDest, dest);
        manager.setProgressDialog(dialog);
        manager.enqueue(task);
        dialog.show();
    }

    /**
     * Copies one file into the download folder of the server registered under the id
     * Local~InternalStorage. dest is a folder Metadata built by hand, named after the last segment
     * of the download path; for example, a/b/Download gives the name Download.
     */
    private void copyToInternalStorage(Metadata file) {

        ServerRepository serverRepository = new ServerRepository(getContext());
        ServerInfo serverInfoDest = serverRepository.getServerInfo("Local~InternalStorage");
        List<Metadata> srcList = new ArrayList<Metadata>();
        Metadata dest = new Metadata();

        String path = StoragePaths.getDownloadPath();

        dest.setServerId(serverInfoDest.getId());
        dest.setProtocolType(StorageProtocol.ProtocolTypeLocal);
        dest.setRawPath(path);
        dest.setName(FilenameUtils.getName(path));
        dest.setFolder(true);

        srcList.add(file);

        startTransfer(serverInfo, serverInfoDest, srcList, dest);
    }

    /**
     * Ensures a local copy of source exists and passes its local Metadata to callback;
     * ItemMenuClickListener calls it too. The local path comes from
     * MetadataHelper.getLocalMetadata, and the transfer target is that path's parent folder, so
     * the file lands under its own name. callback runs at once when needsUpdate returns false.
     * Otherwise it runs only after the transfer listener sees the item Finished.
     */
    final void prepareLocalCopy(Metadata source, Callback callback) {
        ServerRepository serverRepository = new ServerRepository(getContext());
        ServerInfo serverInfoDest = serverRepository.getServerInfo("Local~InternalStorage");

        List<Metadata> srcList = new ArrayList<Metadata>();
        srcList.add(source);

        Metadata destParent = MetadataHelper.getLocalMetadata(getContext(), source, serverInfo, false);
        Metadata dest = destParent.clone();
        // Drops the last path segment: for a/b/c.txt the index is 3, the path becomes a/b and the
        // name becomes b. A path with no separator gives -1 and keeps the clone's own path and
        // name.
        int index = FilenameUtils.indexOfLastSeparator(dest.getPath());
        if (index >= 0 && index < dest.getPath().length()) {
            String path = dest.getPath().substring(0, index);
            dest.setRawPath(path);
            dest.setName(FilenameUtils.getName(path));
        }
        dest.setFolder(true);

        app.ui2.TransferProgressDialog dialog = new app.ui2.TransferProgressDialog(getActivity());
        // onFailed checks the item's state instead of assuming failure. On Finished it calls back
        // with destParent. On Failed it shows errMsg, or a generic unknown-error text if errMsg is
        // empty. It closes the dialog in every case.
        TransferItem.Listener listener = new TransferItem.Listener() {
            @Override
            public void onFailed(TransferItem item, String errMsg) {
                TransferItem.State state = item.getState();
                if (state == TransferItem.State.Finished) {
                    callback.onResult(destParent);
                } else if (state == TransferItem.State.Failed) {
                    String err = getString(StringIds.unknown_error);
                    if (!Utils.isNullOrEmpty(errMsg)) {
                        err = errMsg;
                    }
                    Utils.showDialogAsync(getActivity(), getString(StringIds.error), err);
                }
                dialog.dismiss();
            }

            @Override
            public void onUpdate(TransferItem event) {
                dialog.update(event);
            }
        };

        FileClient srcFileClient = MetadataHelper.getFileClient(getActivity(), serverInfo);
        // A false result skips the transfer and reuses the existing local file.
        if (srcFileClient.needsUpdate(source, destParent)) {
            TransferTask task = new TransferTask(getActivity(), serverInfo, srcList, serverInfoDest, dest);
            task.setListener(listener);
            // The dialog gets the task as its listener, and the task gets its item listener,
            // before start() is called.
            dialog.setListener(task);
            task.start();
            dialog.show();
        } else {
            callback.onResult(destParent);
        }
    }

    /**
     * Called from cancelPendingSearch, including through onDismiss, and from the task's final UI
     * action; it uses getView, so it needs the view to still exist.
     */
    private void hideProgress() {
        ProgressBar progress = getView().findViewById(ViewIds2.ProgressBar);
        progress.setVisibility(View.INVISIBLE);
    }

    /**
     * requireContext and requireView throw if the fragment has no context or view, so this is only
     * called from user input while the dialog is shown.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(requireView().getWindowToken(), 0);
        }
    }

    /**
     * Opens the hit's parent folder and dismisses the dialog. On OneDrive, Google Drive, Aliyun
     * and Box it does nothing but still reports the click as handled.
     */
    private boolean onOpenItem(Metadata p, @NonNull MenuItem menuItem) {
        if (serverInfo.getProtocol() != StorageProtocol.ProtocolTypeOneDrive && serverInfo.getProtocol() != StorageProtocol.ProtocolTypeGoogleDrive && serverInfo.getProtocol() != StorageProtocol.ProtocolTypeAliyun && serverInfo.getProtocol() != StorageProtocol.ProtocolTypeBox) {
            Metadata parent = p.getParent();
            openFolderFragment(parent);
        }
        return true;
    }

    /**
     * inDb is the state read when the menu was built, so a click flips it: it removes the item if
     * it was a favorite and adds it otherwise. It always consumes the click.
     */
    private boolean onFavoriteToggled(boolean inDb, FavoritesDatabase db, Metadata p, @NonNull MenuItem menuItem) {
        if (inDb) {
            db.removeFavorite(p, serverInfo);
            return true;
        }
        db.addFavorite(p, serverInfo);
        return true;
    }

    /**
     * Only submitting or changing the scope starts a search; typing alone does not. A scope change
     * re-runs the current trimmed text, and only when that text is not empty.
     */
    private void setupSearchView(@NonNull View view) {
        SearchView searchView = view.findViewById(ViewIds2.SearchView);
        searchView.setFocusable(true);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryRefinementEnabled(false);

        RadioGroup scope = view.findViewById(ViewIds2.SearchScope);
        scope.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String query = searchView.getQuery().toString().trim();
                if (!TextUtils.isEmpty(query)) {
                    search(query);
                }
            }
        });

        // Sub-folder search is not offered for these cloud services
        if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeGoogleDrive || serverInfo.getProtocol() == StorageProtocol.ProtocolTypeOneDrive || serverInfo.getProtocol() == StorageProtocol.ProtocolTypeDropbox || serverInfo.getProtocol() == StorageProtocol.ProtocolTypeBaidu || serverInfo.getProtocol() == StorageProtocol.ProtocolTypeAliyun || serverInfo.getProtocol() == StorageProtocol.ProtocolTypeBox) {
            RadioButton radioButton = view.findViewById(ViewIds2.SearchSubFolders);
            radioButton.setVisibility(View.GONE);
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves the change to the SearchView's default handling, with no
                // search while typing.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (!TextUtils.isEmpty(query)) {
                    hideKeyboard();
                    search(query.trim());
                }
                // Returning true marks the submit as handled, so the SearchView does not run its
                // own default submit action.
                return true;
            }
        });

        searchView.requestFocus();
    }

    /**
     * FileActions receives a one-item list and the hit's parent folder as context.
     */
    private void openFile(final Metadata metadata) {
        List<Metadata> metadataList = new ArrayList<Metadata>();
        metadataList.add(metadata);

        FileActions actions = new FileActions(getActivity(), this, serverInfo, metadata.getParent(), metadataList);

        actions.open(metadata);
    }

    /**
     * Adds a FolderListFragment to the parent's fragment_multi_frame container, tagged and
     * back-stacked under AppHelper.metadataKey so that Back pops it, then dismisses this dialog.
     */
    private void openFolderFragment(Metadata metadata) {
        FolderListFragment folderListFragment = new FolderListFragment();
        folderListFragment.serverInfo = serverInfo;
        folderListFragment.folderMetadata = metadata;

        String uid = AppHelper.metadataKey(metadata);
        FragmentManager fragmentManager = getParentFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(ViewIds2.fragment_multi_frame, folderListFragment, uid);
        transaction.setReorderingAllowed(true);
        transaction.addToBackStack(uid);
        transaction.commit();

        dismiss();
    }

    /**
     * Grid span counts are 6 in landscape and 4 in portrait on a large display, and 4 and 3
     * otherwise; rotations 1 and 3 are Surface.ROTATION_90 and ROTATION_270. For example, a phone
     * turned 90 degrees gets 4 columns. Any non-grid type becomes a linear list.
     */
    private void applyLayoutManager(AppConstants.LayoutType layout) {
        if (layout == LayoutType.GRID_LAYOUT_MANAGER) {
            WindowManager w = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display d = w.getDefaultDisplay();
            boolean isTablet = AppHelper.isLargeDisplay(getContext());
            if (isTablet) {
                int spanRowCount;
                if (d.getRotation() == 1 || d.getRotation() == 3) {
                    spanRowCount = 6;
                } else {
                    spanRowCount = 4;
                }
                layoutManager = new GridLayoutManager(getActivity(), spanRowCount);
            } else {
                int spanRowCount;
                if (d.getRotation() == 1 || d.getRotation() == 3) {
                    spanRowCount = 4;
                } else {
                    spanRowCount = 3;
                }
                layoutManager = new GridLayoutManager(getActivity(), spanRowCount);
            }
            layoutType = LayoutType.GRID_LAYOUT_MANAGER;
        } else {
            layoutManager = new LinearLayoutManager(getActivity());
            layoutType = LayoutType.LINEAR_LAYOUT_MANAGER;
        }
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Shares through a content URI built from the package name plus .provider and a file path.
     * Local files are shared in place. Other files are first copied by prepareLocalCopy and shared
     * only if the local copy exists. If the chooser cannot start, a toast is shown instead.
     */
    private void shareFile(final Metadata metadata) {

        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final ArrayList<Uri> uris = new ArrayList<>();

        if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeLocal) {

            intent.setType(Utils.getMimeType(metadata.getName()));

            // For package p the authority is p.provider, and the URI path is the file's raw path.
            String authority = getActivity().getApplicationContext().getPackageName() + ".provider";
            Uri contentUri = new Uri.Builder().scheme("content").authority(authority).path(metadata.getPath()).build();
            uris.add(contentUri);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            try {
                startActivity(Intent.createChooser(intent, getString(StringIds.share)));
            } catch (Exception e) {
                Toast.makeText(getActivity(), StringIds.cannot_share, Toast.LENGTH_SHORT).show();
            }

        } else {
            prepareLocalCopy(metadata, new Callback() {
                @Override
                public void onResult(Object result) {

                    Metadata p = (Metadata)result;
                    File f = new File(p.getPath());
                    if (f.exists()) {
                        // The MIME type is taken from the original name, while the URI points at
                        // the local copy's path.
                        String type = Utils.getMimeType(metadata.getName());
                        intent.setType(type);

                        String authority = getActivity().getApplicationContext().getPackageName() + ".provider";
                        Uri contentUri = new Uri.Builder().scheme("content").authority(authority).path(p.getPath()).build();
                        uris.add(contentUri);
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                        try {
                            startActivity(Intent.createChooser(intent, getString(StringIds.share)));
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), StringIds.cannot_share, Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(getActivity(), StringIds.impossible_to_retrieve_original_file, Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }
    }

        /**
         * Lets the user pick a server and folder through SourcePickerFragment, then passes this
         * single item to startTransfer with that destination.
         */
        private void moveFile(final Metadata metadata) {
        final List<Metadata> targets = new ArrayList<Metadata>();

        targets.add(metadata);

        if (targets.size() > 0) {
            SourcePickerFragment fragment = new SourcePickerFragment();
            fragment.setListener(new FileListDialog.PickListener() {
                @Override
                public void onFilePicked(ServerInfo selectedServer, Metadata path) {
                    startTransfer(serverInfo, selectedServer, targets, path);
                }
            });
            fragment.show(getParentFragmentManager(), "LocationPickerFragment");
        } else {
            Toast.makeText(getActivity(), StringIds.selectafileorfolder, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Display the file info popup
     *
     * @param p file to display info for
     */
    private void showFileInfo(Metadata p) {
        FileInfoDialog fragment = new FileInfoDialog();
        fragment.setServerInfo(serverInfo);
        fragment.setMetadata(p);

        fragment.show(getParentFragmentManager(), "FileInfoFragment");
    }

    /**
     * Builds the per-item popup from search_item_popup and hides entries that do not apply:
     * open-with for folders, and copy-to-internal-storage on local servers. The favorite title and
     * the direction of the toggle both come from one isFavorite lookup made now.
     */
    private void showItemMenu(View view, Metadata p)
    {
        PopupMenu popup = new PopupMenu(getActivity(), view);

        // setForceShowIcon exists only from API 29 (Q); on older versions the icons follow the
        // platform default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            popup.setForceShowIcon(true);
        }
        Menu menu = popup.getMenu();

        popup.getMenuInflater().inflate(MenuRes.search_item_popup, menu);

        // Opening with another app is only offered for files.
        MenuItem item = menu.findItem(ViewIds2.MenuOpenWith);

        if (!p.isFolder()) {
            item.setOnMenuItemClickListener(new ItemMenuClickListener(this, p));
        } else {
            item.setVisible(false);
        }

        // Handle the share option.
        item = menu.findItem(ViewIds2.MenuShare);

        item.setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(@NonNull MenuItem arg0) {
                        shareFile(p);
                        return true;
                    }
                }
        );

        // Handle the option that transfers the item to a picked location.
        item = menu.findItem(ViewIds2.MenuCopyTo);

        item.setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(@NonNull MenuItem arg0) {
                        moveFile(p);
                        return true;
                    }
                }
        );

        // Handle the "Copy to Internal Storage" option.
        item = menu.findItem(ViewIds2.MenuCopyToInternalStorage);

        if (!serverInfo.getProtocol().equals(StorageProtocol.ProtocolTypeLocal)) {
            item.setOnMenuItemClickListener(
                    new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(@NonNull MenuItem arg0) {
                            copyToInternalStorage(p);
                            return true;
                        }
                    }
            );
        }
        else
        {
            item.setVisible(false);
        }

        // Handle the option that opens the containing folder.
        item = menu.findItem(ViewIds2.MenuShowInFolder);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(@NonNull MenuItem item) {
                return onOpenItem(p, item);
            }
        });

        // Handle the favorites option.
        item = menu.findItem(ViewIds2.MenuFavorite);

        // This same database instance and the inDb value are captured by the favorite click
        // listener below.
        FavoritesDatabase db = new FavoritesDatabase(getContext());
        boolean inDb = db.isFavorite(p, serverInfo);
        if (inDb) {
            item.setTitle(StringIds.remove_from_favorites);
        } else {
            item.setTitle(StringIds.add_to_favorites);
        }

        item.setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(@NonNull MenuItem item) {
                        return onFavoriteToggled(inDb, db, p, item);
                    }
                }
        );

        // Handle the file info option.
        item = menu.findItem(ViewIds2.MenuFileInfo);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(@NonNull MenuItem arg0) {
                showFileInfo(p);
                return true;
            }
        });

        popup.show();
    }

    private void showProgress() {
        ProgressBar progress = getView().findViewById(ViewIds2.ProgressBar);
        progress.setVisibility(View.VISIBLE);
    }

    /**
     * Flags the current task as cancelled and hides the progress bar at once; the task's UI
     * actions that are already queued see the flag and do nothing.
     */
    private void cancelPendingSearch() {
        if (searchTask != null) {
            searchTask.cancel();
        }

        hideProgress();
    }

    /**
     * A null value only cancels the previous search. Otherwise it lower-cases value into query,
     * empties the adapter, reads the scope and submits a new task.
     */
    private void search(String value) {
        cancelPendingSearch();

        if (value == null) {
            return;
        }

        showProgress();

        query = value.toLowerCase();
        // The adapter is cleared and notified only when it holds items.
        if (adapter.getItems().size() > 0) {
            adapter.replaceItems(new ArrayList<>());
            adapter.notifyDataSetChanged();
        }

        // The scope is read here on the calling thread and captured as scopeFinal, so a later
        // radio change does not affect this task.
        RadioGroup scope = getView().findViewById(ViewIds2.SearchScope);
        int id = scope.getCheckedRadioButtonId();
        SearchScope searchScope;
        if (id == ViewIds2.SearchSubFolders) {
            searchScope = SearchScope.SearchSubFolders;
        } else if (id == ViewIds2.SearchAllFolders) {
            searchScope = SearchScope.SearchAllFolders;
        } else {
            searchScope = SearchScope.SearchThisFolder;
        }

        final SearchScope scopeFinal = searchScope;

        searchTask = new CancellableRunnable() {
            // Volatile because cancel runs on the caller's thread while run and the queued UI
            // actions read the flag elsewhere.
            private volatile boolean cancelled = false;
            // A fresh set for each task, handed to every search2 call it makes.
            private Set<String> visitedPaths = new HashSet<String>();

            // Case-insensitive substring test: with query rep, the name Report.PDF lower-cases to
            // report.pdf and matches. A null name never matches.
            private Metadata matchMetadata(Metadata m) {
                String name = m.getName();

                if (name != null) {
                    name = name.toLowerCase();
                    if (name.contains(query)) {
                        return m;
                    }
                }

                return null;
            }

            private List<Metadata> filterList(List<Metadata> list) {
                List<Metadata> matches = new ArrayList<>();
                Metadata match;

                for (Metadata m : list) {
                    match = matchMetadata(m);

                    if (match != null) {
                        matches.add(match);
                    }
                }

                return matches;
            }

            // Empty batches are not posted. The flag is checked again inside the action because
            // the task can be cancelled between posting and running.
            private void publishResults(List<Metadata> results) {
                if (results.size() > 0) {
                    BackgroundTasks.runAction(new BackgroundTasks.Action() {
                        @Override
                        public void run() {
                            if (cancelled) {
                                return;
                            }
                            adapter.appendItems(results);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public void cancel() {
                cancelled = true;
            }

            // Runs the branch for the captured scope, then, unless cancelled, hides the progress
            // bar. The bar is hidden even when a branch searched nothing.
            @Override
            public void run() {
                if (cancelled) {
                    return;
                }

                if (scopeFinal == SearchScope.SearchSubFolders) {
                    // Same protocol set whose sub-folder button setupSearchView hides; for these
                    // protocols this scope searches nothing.
                    if (serverInfo.getProtocol() != StorageProtocol.ProtocolTypeOneDrive && serverInfo.getProtocol() != StorageProtocol.ProtocolTypeGoogleDrive && serverInfo.getProtocol() != StorageProtocol.ProtocolTypeBox && serverInfo.getProtocol() != StorageProtocol.ProtocolTypeDropbox && serverInfo.getProtocol() != StorageProtocol.ProtocolTypeBaidu && serverInfo.getProtocol() != StorageProtocol.ProtocolTypeAliyun) {
                        // isCancelled exposes the task's flag to search2, match reuses the name
                        // test, and each non-null, non-empty onResult batch is appended.
                        fileService.search2(selectedMetadata, query, visitedPaths, new FileClient.ListCallback() {
                            public boolean isCancelled() {
                                return cancelled;
                            }

                            public void onResult(List<Metadata> pathList) {
                                if (pathList != null) {
                                    if (pathList.size() > 0) {
                                        publishResults(pathList);
                                    }
                                }
                            }

                            public Metadata match(Metadata p) {
                                return matchMetadata(p);
                            }
                        });
                    }
                } else if (scopeFinal == SearchScope.SearchAllFolders) {
                    // For S3 the client's root is set to selectedMetadata after getRoot. The
                    // search still starts from the fetched root's data.
                    Result2 ret = fileService.getRoot();
                    if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeS3) {
                        ((S3FileSystem) fileService).setRoot(selectedMetadata);
                    }
                    // A null result or null data skips the search, and the progress bar is still
                    // hidden below.
                    if (ret != null && ret.data != null) {
                        fileService.search2((Metadata) ret.data, query, visitedPaths, new FileClient.ListCallback() {
                            public boolean isCancelled() {
                                return cancelled;
                            }

                            public void onResult(List<Metadata> pathList) {
                                if (pathList != null) {
                                    if (pathList.size() > 0) {
                                        publishResults(pathList);
                                    }
                                }
                            }

                            public Metadata match(Metadata p) {
                                return matchMetadata(p);
                            }
                        });
                    }
                } else {
                    // The this-folder scope only filters the list the caller supplied and makes no
                    // server call.
                    List<Metadata> pathList = filterList(metadataList);
                    if (pathList != null && pathList.size() > 0) {
                        publishResults(pathList);
                    }
                }

                BackgroundTasks.runAction(new BackgroundTasks.Action() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            return;
                        }
                        hideProgress();
                    }
                });
            }
        };

        executor.submit(searchTask);
    }

    /**
     * FEATURE_NO_TITLE must be requested before the window gets content, which is why it is done
     * here, before the view is attached.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // A failure to read the Parcelable is logged and serverInfo keeps its current value.
        if (savedInstanceState != null) {
            try {
                ServerInfo restoredValue = savedInstanceState.getParcelable("SAVED_STATE_INSTANCE_SERVER_INFO");
                if (restoredValue != null) {
                    serverInfo = restoredValue;
                }
            } catch (Exception e) {
                Utils.logThrowable(e);
            }
        }

        return inflater.inflate(LayoutIds.dialog_file_search, container, false);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The search is cancelled first, so no late results or progress changes reach the views
        // while the dialog is going away.
        cancelPendingSearch();
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        // serverInfo is written only when set; any exception, including one from super, is logged
        // and not rethrown.
        try {
            if (serverInfo != null) {
                savedInstanceState.putParcelable("SAVED_STATE_INSTANCE_SERVER_INFO", serverInfo);
            }
            super.onSaveInstanceState(savedInstanceState);

        } catch (Exception e) {
            Utils.logThrowable(e);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Recreated by the system: the folder's list and the selected folder are gone.
        if (metadataList == null) {
            dismiss();
            return;
        }

        fileService = MetadataHelper.getFileClient(getActivity(), serverInfo);
        // setupSearchView registers listeners that use adapter. They only fire on user input,
        // which comes after the adapter below is created.
        setupSearchView(view);

        recyclerView = view.findViewById(ViewIds2.ListView);
        adapter = new v4.FileListAdapter(serverInfo, getActivity());

        // A stored value that is not a LayoutType constant name makes valueOf throw; the exception
        // is logged and the current layoutType stays.
        String prefLayout = AppPreferences.getStringPref(getContext(), "LAYOUT_TYPE");
        if (prefLayout != null && !prefLayout.equals("")) {
            try {
                layoutType = LayoutType.valueOf(prefLayout);
            } catch (Exception e) {
                Utils.logThrowable(e);
            }
        }

        // Replaced right away by applyLayoutManager, which creates and sets the manager for either
        // type.
        layoutManager = new LinearLayoutManager(getActivity());
        applyLayoutManager(layoutType);

        adapter.setViewMode(layoutType);
        adapter.refreshPending = false;

        recyclerView.setAdapter(adapter);

        adapter.setListener(new v4.FileListAdapter.ItemActionListener() {
            @Override
            public void onItemClick(View view, int position) {

                recyclerView.requestFocus();

                Metadata metadata = adapter.getItem(position);

                // Pending adapter loads are cancelled before leaving, whether for a folder or a
                // file.
                adapter.cancelPendingLoads();
                if (metadata.isFolder()) {
                    openFolderFragment(metadata);

                } else {
                    openFile(metadata);
                }
            }

            @Override
            public void onItemButtonClick(View view, int position) {

                recyclerView.requestFocus();

                Metadata metadata = adapter.getItem(position);

                showItemMenu(view, metadata);
            }

            // Drag start and drop are ignored in the result list.
            @Override
            public void onDragStart2(View view, int position) {
            }

            @Override
            public void onDrop(View v, int index, DragEvent event, ServerInfo destServerInfo, List<Metadata> data) {
            }
        });

        // This button only hides the keyboard and closes the dialog.
        ImageButton button = view.findViewById(ViewIds2.ButtonFavorite);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();

                dismiss();
            }
        });
    }
}
