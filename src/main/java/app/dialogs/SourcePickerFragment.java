/*
 * Dialog for choosing where to pick files from: recent locations, local storage volumes with
 * camera roll and favorites, and saved servers, each a section of one RecyclerView. The public
 * show flags decide which sources load and must be set before the view is created. A tap calls
 * openSource, which stacks a FileListDialog, or a FavoritesDialog for favorites, over the list
 * inside this dialog. The title and the PickListener given to setListener are passed along.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.browse.FavoriteItem;
import app.browse.FavoritesDatabase;
import app.common.ResourceIdsPrimary;
import app.common.StringIds;
import app.common.StorageProtocol;
import app.common.ViewIds2;
import app.prefs.AppHelper;
import app.prefs.StorageVolumes;
import app.storage.ServerRepository;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SourcePickerFragment extends DialogFragment {
    /**
     * Forwarded unchanged to each opened list dialog; null if setListener was never called.
     */
    private FileListDialog.PickListener listener;

    /**
     * Used as the dialog heading and passed to each opened list; filled from a resource string
     * when left null.
     */
    public String title;
    /**
     * Gates internal storage, extra volumes and camera roll together; showExternalStorage and
     * showCameraRoll only narrow what showLocal allows.
     */
    public boolean showLocal = true;
    public boolean showExternalStorage = true;
    public boolean showCameraRoll = true;
    /**
     * Independent of showLocal, so favorites appear even when local sources are off.
     */
    public boolean showFavorites = true;

    public boolean showServers = true;
    public boolean showRecents = true;


    /**
     * Keeps each saved server whose protocol AppHelper reports as supported; an empty list when
     * showServers is off.
     */
    private List<ServerInfo> loadSavedServers() {
        List<ServerInfo> servers = new ArrayList<>();

        if (showServers) {
            ServerRepository serverRepository = new ServerRepository(getContext());
            for (ServerInfo info : serverRepository.getAllServers()) {
                if (AppHelper.isSupportedProtocol(info)) {
                    servers.add(info);
                }
            }
        }
        return servers;
    }

    /**
     * The picker's recents category from the favorites database, or an empty list when showRecents
     * is off.
     */
    private List<FavoriteItem> loadRecents() {
        List<FavoriteItem> items = new ArrayList<>();

        if (showRecents) {
            items = new FavoritesDatabase(getContext()).listFavorites(FavoriteItem.Category.RecentsOnPicker);
        }
        return items;
    }

    /**
     * Builds the local section in display order: internal storage, each external volume, camera
     * roll, then favorites. Example: with one external-storage-protocol volume and
     * showExternalStorage false, only internal storage, camera roll and favorites remain.
     */
    private List<ServerInfo> loadLocalServers() {
        Context context = requireContext();
        List<ServerInfo> locals = new ArrayList<>();

        ServerRepository serverRepository = new ServerRepository(getContext());
        if (showLocal) {
            locals.add(serverRepository.getServerInfo("Local~InternalStorage"));

            Map<String, File> externalVolumes = StorageVolumes.getExternalVolumes(context);
            for (Map.Entry<String, File> entry : externalVolumes.entrySet()) {
                ServerInfo extra = serverRepository.getServerInfo(entry.getKey());
                // A non-empty system label for the volume overrides the stored name.
                String label = StorageVolumes.getVolumeLabel(context, StorageVolumes.findVolume(context, extra.getId()));
                if (Utils.isNotEmpty(label)) {
                    extra.setName(label);
                }
                // Local-protocol volumes are always kept, external-storage ones only when
                // showExternalStorage is set, and any other protocol is dropped.
                if (StorageProtocol.ProtocolTypeLocal.equals(extra.getProtocol())) {
                    locals.add(extra);
                } else if (StorageProtocol.ProtocolTypeExternalStorage.equals(extra.getProtocol())) {
                    if (showExternalStorage) {
                        locals.add(extra);
                    }
                }
            }

            if (showCameraRoll) {
                // Camera roll and favorites are synthetic entries built here rather than read from
                // the repository; openSource routes them by these ids.
                ServerInfo photosInfo = new ServerInfo();
                photosInfo.setId("Local~CameraRoll");
                photosInfo.setProtocol(StorageProtocol.ProtocolTypeLocal);
                photosInfo.setName(requireContext().getString(ResourceIdsPrimary.cameraRoll));
                locals.add(photosInfo);
            }
        }

        if (showFavorites) {
            ServerInfo favoritesInfo = new ServerInfo();
            favoritesInfo.setId("FAVORITE");
            favoritesInfo.setProtocol(StorageProtocol.ProtocolTypeLocal);
            favoritesInfo.setName(requireContext().getString(ResourceIdsPrimary.favorites));
            locals.add(favoritesInfo);
        }

        return locals;
    }

    /**
     * Stacks the chosen dialog in this dialog's container with a back-stack entry. Camera roll
     * swaps the given folder for the public DCIM directory; other sources open at the given
     * metadata.
     */
    private void openSource(ServerInfo info, Metadata metadata) {
        DialogFragment fragment;
        if (info.getId().equals("FAVORITE")) {
            FavoritesDialog dialog = new FavoritesDialog();
            dialog.setTitle(title);
            dialog.setListener(listener);
            fragment = dialog;
        } else {
            if ("Local~CameraRoll".equals(info.getId())) {
                metadata = Metadata.createLocal(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(),
                        true);
            }
            // The two extras are removed from the ServerInfo object itself, so the section's copy
            // changes too.
            info.getExtras().remove("SMB_TEMP_LOGIN_NAME_KEY");
            info.getExtras().remove("SMB_TEMP_LOGIN_PASSWD_KEY");

            FileListDialog dialog = new FileListDialog();
            dialog.setServerInfo(info);
            dialog.setMetadata(metadata);
            dialog.setTitle(title);
            dialog.setListener(listener);
            fragment = dialog;
        }
        getChildFragmentManager()
                .beginTransaction()
                .add(ViewIds2.sourcePickerContainer, fragment)
                .addToBackStack(null)
                .commit();
        // Blocking descendant focus keeps key focus from reaching source rows behind the stacked
        // dialog; nothing here restores it.
        if (getView() != null) {
            RecyclerView recyclerView = getView().findViewById(ViewIds2.sourcePickerList);
            recyclerView.setFocusable(false);
            recyclerView.setFocusableInTouchMode(false);
            recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
    }

    public void setListener(FileListDialog.PickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(StringIds.sourcePickerLayout, container, false);

        Context context = requireContext();

        if (title == null) {
            title = getString(ResourceIdsPrimary.sourcePickerDefaultTitle);
        }
        TextView titleView = view.findViewById(ViewIds2.sourcePickerTitle);
        titleView.setText(title);

        // Create the parent adapter:
        SectionedRecyclerViewAdapter sectionAdapter = new SectionedRecyclerViewAdapter();

        // Added only when non-empty, and first, so recents sit at the top.
        List<FavoriteItem> recentItems = loadRecents();
        if (recentItems.size() > 0) {
            RecentsSection section = new RecentsSection(context, new RecentsSection.OnRecentClickListener() {
                @Override
                public void onRecentClick(FavoriteItem recent) {
                    openSource(recent.getServerInfo(), recent.getMetadata());
                }
            });
            section.addRecents(recentItems);
            sectionAdapter.addSection(section);
        }

        // Local server sections
        List<ServerInfo> localServers = loadLocalServers();
        // The local section is always added, even when loadLocalServers returns nothing.
        ServerSection localServerSection = new ServerSection(context, new ServerSection.OnServerClickListener() {
            @Override
            public void onServerClick(ServerInfo info, Metadata metadata) {
                openSource(info, metadata);
            }
        });
        localServerSection.addServers(localServers);
        localServerSection.setHeaderTitle(getString(ResourceIdsPrimary.localSectionTitle));
        sectionAdapter.addSection(localServerSection);

        List<ServerInfo> savedServers = loadSavedServers();
        // Only add this section if it has servers to show
        if (savedServers.size() > 0) {
            // Saved servers section
            ServerSection savedSection = new ServerSection(context, new ServerSection.OnServerClickListener() {
                @Override
                public void onServerClick(ServerInfo info, Metadata metadata) {
                    openSource(info, metadata);
                }
            });
            savedSection.addServers(savedServers);
            savedSection.setHeaderTitle(getString(ResourceIdsPrimary.serversSectionTitle));
            sectionAdapter.addSection(savedSection);
        }

        // Setup the RecyclerView
        View serverList = view.findViewById(ViewIds2.sourcePickerList);
        RecyclerView recyclerView = (RecyclerView) serverList;
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(sectionAdapter);

        // Hidden on TV and tablet but still wired to dismiss the whole picker.
        View closeButton = (ImageButton) view.findViewById(ViewIds2.sourcePickerCloseButton);
        if (AppHelper.isTvOrTablet(context)) {
            closeButton.setVisibility(View.GONE);
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

}
