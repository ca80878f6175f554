/*
 * Bottom sheet that lists the user's saved playlists and lets the user create, rename, delete and
 * open them. onViewCreated loads the list, passes it to a PlaylistAdapter and opens the detail
 * sheet for ActiveConnections.currentConnection when one exists. Click and menu callbacks read the
 * playlists field at click time and index into it by the adapter's position. Rename and delete
 * write through PlaylistDao and then change the in-memory list, while create inserts and reloads
 * the whole list.
 */
package app.playlist;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import app.common.MenuRes;
import app.common.ResourceIds;
import app.common.StringIds;
import app.common.ViewIds2;
import app.dialog.ActiveConnections;
import app.prefs.AppHelper;
import app.util.Utils;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Iterator;
import java.util.List;

public class PlaylistsFragment extends BottomSheetDialogFragment {
    /**
     * Indexed by the positions PlaylistAdapter reports; reloadPlaylists replaces it and hands the
     * new list to the adapter in the same step.
     */
    private List<Playlist> playlists;
    private PlaylistAdapter adapter;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(StringIds.playlistsSheet, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sheet is forced fully open only in landscape. If no dialog exists yet, nothing
        // happens.
        if(AppHelper.isLandscape(requireContext())) {
            Dialog dialog = getDialog();
            if(dialog != null) {
                BottomSheetBehavior<View> sheetBehaviour = BottomSheetBehavior.from((View)dialog.findViewById(ViewIds2.bottomSheet));
                sheetBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = requireContext();
        // requireContext here and in loadPlaylists needs the fragment to be attached, which holds
        // during onViewCreated.
        playlists = loadPlaylists();
        adapter = new PlaylistAdapter(context);
        adapter.setPlaylists(playlists);
        adapter.setListener(new PlaylistAdapter.PlaylistClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Open the playlist detail sheet
                Playlist playlist = playlists.get(position);
                openPlaylistDetail(playlist);
            }

            @Override
            public void onItemMenuClick(View view, int position) {
                // Show menu to edit playlist
                Playlist playlist = playlists.get(position);
                showPlaylistMenu(view, playlist);
            }
        });
        final ListView list = view.findViewById(ViewIds2.playlistList);
        final View footer = getLayoutInflater().inflate(StringIds.playlistsFooter, null);
        list.addFooterView(footer);
        list.setAdapter(adapter);

        final Button addBtn = view.findViewById(ViewIds2.addPlaylistButton);
        addBtn.setOnClickListener(this::onAddClick);

        // Runs on every view creation, so recreating the view opens the current playlist's detail
        // sheet again.
        openCurrentPlaylist();
    }

    // =================================================================================================================
    // Event handlers
    // =================================================================================================================

    private void onAddClick(View view) {
        showNewPlaylistDialog();
    }

    /**
     * A name that fails Utils.isNotEmpty is ignored. update also rewrites now_playing and
     * playing_item_index from this object, not just the title.
     */
    private void onRenameConfirmed(EditText ed, Playlist playlist, Context context, DialogInterface dialog, int which) {
        String newName = ed.getText().toString();
        if(Utils.isNotEmpty(newName)) {
            playlist.setTitle(newName);
            PlaylistDao dao = new PlaylistDao(context);
            dao.update(playlist);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Nothing to do: AlertDialog dismisses itself after any button press.
     */
    private static void onNegativeClicked(DialogInterface dialog, int which) {
    }

    /**
     * Returning true marks the menu click as handled.
     */
    private boolean onRenameMenuItem(Playlist playlist, MenuItem item) {
        showRenameDialog(playlist);
        return true;
    }

    private boolean onDeleteMenuItem(Playlist playlist, MenuItem item) {
        confirmDelete(playlist);
        return true;
    }

    /**
     * The field and the adapter both get the new list, so click positions and the shown rows refer
     * to the same playlists.
     */
    private void reloadPlaylists() {
        playlists = loadPlaylists();
        adapter.setPlaylists(playlists);
        adapter.notifyDataSetChanged();
    }

    // =================================================================================================================
    // Dialogs
    // =================================================================================================================

    private void showRenameDialog(Playlist playlist) {
        Context context = requireContext();
        View view = LayoutInflater.from(context).inflate(StringIds.nameInputDialog, null);
        final EditText ed = view.findViewById(ViewIds2.nameInput);
        // Prefills the current title, so pressing OK without editing keeps it.
        ed.setText(playlist.getTitle());

        new AlertDialog.Builder(context)
                .setTitle(ResourceIds.renamePlaylist)
                .setView(view)
                .setPositiveButton(ResourceIds.ok, (dialog, which) -> {
                    onRenameConfirmed(ed, playlist, context, dialog, which);
                })
                .setNegativeButton(ResourceIds.cancel, (dialog, which) -> {
                    onNegativeClicked(dialog, which);
                })
                .create()
                .show();
    }

    private void showPlaylistMenu(View view, Playlist playlist) {
        PopupMenu menu = new PopupMenu(requireContext(), view);
        // setForceShowIcon exists only from API 29, so older devices show the menu without icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            menu.setForceShowIcon(true);
        }
        Menu m = menu.getMenu();
        menu.getMenuInflater().inflate(MenuRes.playlistMenu, m);

        m.findItem(ViewIds2.renamePlaylistItem).setOnMenuItemClickListener(item -> {
            return onRenameMenuItem(playlist, item);
        });

        m.findItem(ViewIds2.deletePlaylistItem).setOnMenuItemClickListener(item -> {
            return onDeleteMenuItem(playlist, item);
        });

        menu.show();
    }

    private void openCurrentPlaylist() {
        Playlist current = ActiveConnections.currentConnection;
        // When a current playlist exists, its detail sheet opens straight away.
        if(current != null) {
            openPlaylistDetail(current);
        }
    }

    private void openPlaylistDetail(Playlist playlist) {
        PlaylistDetailSheet sheet = new PlaylistDetailSheet(playlist);
        // The detail sheet is shown through the child fragment manager, under this tag.
        sheet.show(getChildFragmentManager(), "PlaylistDetailFragment");
    }

    private void confirmDelete(final Playlist playlist) {
        Context context = requireContext();
        // The playlist title is substituted into the localized confirmation text with
        // String.format.
        String msg = String.format(getString(ResourceIds.deletePlaylistConfirm), playlist.getTitle());
        new AlertDialog.Builder(context).setTitle(ResourceIds.delete)
                .setMessage(msg)
                .setPositiveButton(ResourceIds.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deletePlaylist(playlist);
                    }
                })
                .setNegativeButton(ResourceIds.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create().show();
    }

    /**
     * An empty title leaves the dialog closed with nothing created.
     */
    private void showNewPlaylistDialog() {
        View view = getLayoutInflater().inflate(StringIds.nameInputDialog, null);
        final EditText ed = view.findViewById(ViewIds2.nameInput);

        new AlertDialog.Builder(requireContext()).setTitle(ResourceIds.newPlaylist)
                .setView(view)
                .setPositiveButton(ResourceIds.ok, (dialog, which) -> {
                    onCreateConfirmed(ed, dialog, which);
                })
                .setNegativeButton(ResourceIds.cancel, (dialog, which) -> {
                    onCancelClicked(dialog, which);
                })
                .create()
                .show();
    }

    // =================================================================================================================
    // Dialog callbacks
    // =================================================================================================================

    private void onCreateConfirmed(EditText ed, DialogInterface dialog, int which) {
        String title = ed.getText().toString();
        if (Utils.isNotEmpty(title)) {
            // Marking the list user-created makes getCreatedByUserPlaylists return it and
            // purgeTemporary keep it. It is inserted with no items, and the full reload picks up
            // the new row, since the list is not edited in place.
            Playlist playlist = new Playlist();
            playlist.setTitle(title);
            playlist.setCreatedByUser(true);

            PlaylistDao dao = new PlaylistDao(requireContext());
            dao.insert(playlist);

            reloadPlaylists();
        }
    }

    private static void onCancelClicked(DialogInterface dialog, int which) {
    }

    // =================================================================================================================
    // Data
    // =================================================================================================================

    private void deletePlaylist(Playlist playlist) {
        // Playlist does not override equals, so remove matches this exact object, the one the
        // click came from.
        new PlaylistDao(requireContext()).delete(playlist);
        playlists.remove(playlist);
        adapter.notifyDataSetChanged();
    }

    /**
     * Load the ordered list of saved playlists.
     */
    private List<Playlist> loadPlaylists() {
        // Example: saved lists [A, B, C], with B flagged now playing, and a current playlist T
        // give [T, A, C]. Without a current playlist, B stays.
        List<Playlist> list = new PlaylistDao(requireContext()).getCreatedByUserPlaylists();

        if(ActiveConnections.currentConnection != null) {
            // Drop saved lists flagged as now playing; the current playlist is listed first instead.
            Iterator<Playlist> it = list.iterator();
            // Removing through the iterator avoids a ConcurrentModificationException while
            // filtering.
            while(it.hasNext()) {
                Playlist p = it.next();
                if(p.isNowPlaying()) {
                    it.remove();
                }
            }

            // Add the current playlist, which may be persistent or temporary
            list.add(0, ActiveConnections.currentConnection);
        }

        return list;
    }

}
