/*
 * Lets the user add a given list of items to one of their own playlists, chosen from a list in a
 * bottom sheet; tapping a row inserts the items and closes the sheet. Each row's menu button opens
 * a popup for renaming or deleting that playlist, each through an alert dialog. A new-playlist
 * button opens a dialog that inserts a new playlist. All changes go straight to PlaylistDao. The
 * playlists field and the adapter share one list, which each edit either updates in place or
 * reloads before notifying the adapter.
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
import app.common.ResourceIdsPrimary;
import app.common.StringIds;
import app.common.ViewIds2;
import app.prefs.AppHelper;
import app.util.Utils;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;

/**
 * Shows the user's playlists in a bottom sheet dialog so the given items can be
 * added to one. New playlists can be created, and existing ones renamed or deleted.
 */
public class PlaylistPickerSheet extends BottomSheetDialogFragment {

    private final List<PlaylistItem> items;
    private List<Playlist> playlists;
    private PlaylistAdapter adapter;

    /**
     * Fragments recreated by Android use this constructor, which leaves items null; onViewCreated
     * then dismisses the sheet.
     */
    public PlaylistPickerSheet() {
        this(null);
    }

    public PlaylistPickerSheet(List<PlaylistItem> items) {
        this.items = items;
    }

    /**
     * Called from the rename dialog's confirm button with the text field that dialog created.
     */
    private void renamePlaylist(final EditText input, final Playlist playlist, Context context, DialogInterface dialog, int which) {
        final String playlistTitle = input.getText().toString();
        // An empty title is ignored, and the dialog just closes.
        if (Utils.isNotEmpty(playlistTitle)) {

            // Save to db
            playlist.setTitle(playlistTitle);
            // The playlist is the object held in the shared list, so after the update a redraw
            // shows the new title without reloading from the database.
            new PlaylistDao(context).update(playlist);

            // Reload playlists
            adapter.notifyDataSetChanged();
        }
    }

    private static void onRenameCancel(DialogInterface dialog, int which) {
        // NOP
    }

    /**
     * Both menu handlers return true so the menu treats the click as handled.
     */
    private boolean onEditMenuClick(final Playlist playlist, MenuItem item) {

        // Show edit dialog
        showRenameDialog(playlist);

        // done
        return true;
    }

    private boolean onDeleteMenuClick(final Playlist playlist, MenuItem item) {

        // Confirm delete
        confirmDelete(playlist);

        // done
        return true;
    }

    /**
     * Replaces the list with a fresh database query and hands the new list to the adapter, so the
     * field and the adapter stay on the same list object.
     */
    private void reloadPlaylists() {
        playlists = new PlaylistDao(requireContext()).getCreatedByUserPlaylists();
        adapter.setPlaylists(playlists);
        adapter.notifyDataSetChanged();
    }

    /**
     * Prefills the text field with the current title so the user edits it rather than retyping it.
     */
    private void showRenameDialog(final Playlist playlist) {
        final Context context = requireContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View dialogView = inflater.inflate(StringIds.playlistNameDialogLayout, null);
        final EditText input = dialogView.findViewById(ViewIds2.playlistNameInput);
        input.setText(playlist.getTitle());

        new AlertDialog.Builder(context).setTitle(ResourceIdsPrimary.renamePlaylistTitle).setView(dialogView).setPositiveButton(ResourceIdsPrimary.confirmLabel, (dialog, which) -> renamePlaylist(input, playlist, context, dialog, which)).setNegativeButton(ResourceIdsPrimary.cancelLabel, (dialog, which) -> onRenameCancel(dialog, which)).create().show();
    }

    private void showPlaylistMenu(View anchorView, final Playlist playlist) {
        PopupMenu popupMenu = new PopupMenu(requireContext(), anchorView);
        // setForceShowIcon exists only from API level 29, so older versions show the menu without
        // forced icons.
        if (Build.VERSION.SDK_INT >= 29) {
            popupMenu.setForceShowIcon(true);
        }
        Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(MenuRes.playlistItemMenu, menu);
        menu.findItem(ViewIds2.editMenuItem).setOnMenuItemClickListener((MenuItem item) -> onEditMenuClick(playlist, item));
        menu.findItem(ViewIds2.deleteMenuItem).setOnMenuItemClickListener((MenuItem item) -> onDeleteMenuClick(playlist, item));
        popupMenu.show();
    }

    private void confirmDelete(final Playlist playlist) {
        final Context context = requireContext();
        final String messageFormat = getString(ResourceIdsPrimary.deletePlaylistMessage);
        // The playlist title is filled into the localized format string to build the confirmation
        // text.
        final String message = String.format(messageFormat, playlist.getTitle());
        new AlertDialog.Builder(context).setTitle(ResourceIdsPrimary.deleteLabel).setMessage(message).setPositiveButton(ResourceIdsPrimary.deleteLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deletePlaylist(playlist);
            }
        }).setNegativeButton(ResourceIdsPrimary.cancelLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel
            }
        }).create().show();
    }

    private void showCreateDialog() {
        final View dialogView = getLayoutInflater().inflate(StringIds.playlistNameDialogLayout, null);
        final EditText input = dialogView.findViewById(ViewIds2.playlistNameInput);

        new AlertDialog.Builder(requireContext()).setTitle(ResourceIdsPrimary.newPlaylistTitle).setView(dialogView).setPositiveButton(ResourceIdsPrimary.confirmLabel, (dialog, which) -> createPlaylist(input, dialog, which)).setNegativeButton(ResourceIdsPrimary.cancelLabel, (dialog, which) -> onCreateCancel(dialog, which)).create().show();
    }

    /**
     * Removes the same object from the local list instead of querying again, so the list shrinks
     * by one row without a reload.
     */
    private void deletePlaylist(final Playlist playlist) {
        // Delete from db
        new PlaylistDao(requireContext()).delete(playlist);

        // Reload playlists
        playlists.remove(playlist);
        adapter.notifyDataSetChanged();
    }

    private void createPlaylist(final EditText input, DialogInterface dialog, int which) {
        final String playlistTitle = input.getText().toString();
        if (Utils.isNotEmpty(playlistTitle)) {
            // Save to db
            Playlist playlist = new Playlist();
            playlist.setTitle(playlistTitle);
            playlist.setCreatedByUser(true);
            // Afterwards the list is reloaded from the database rather than appended to, so the
            // new row appears as the DAO stored it.
            new PlaylistDao(requireContext()).insert(playlist);

            // Reload playlists
            reloadPlaylists();
        }
    }

    private static void onCreateCancel(DialogInterface dialog, int which) {
        // NOP
    }

    private void onNewPlaylistClick(View v) {
        showCreateDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(StringIds.playlistPickerLayout, container, false);
    }

    /**
     * In landscape the sheet is set to the expanded state each time it resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppHelper.isLandscape(requireContext())) {
            final Dialog dlg = getDialog();
            if (dlg != null) {
                View bottomSheet = dlg.findViewById(ViewIds2.bottomSheetView);
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without items there is nothing to add, so the sheet closes at once.
        if (items == null) {
            dismiss();
            return;
        }

        final Context context = requireContext();

        // Set the adapter
        final PlaylistDao dao = new PlaylistDao(context);
        playlists = dao.getCreatedByUserPlaylists();
        adapter = new PlaylistAdapter(context);
        adapter.setPlaylists(playlists);
        // Positions passed to this listener come from the adapter's getView, so they index
        // playlists directly. The footer row gets no callback here.
        adapter.setListener(new PlaylistAdapter.PlaylistClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Get the playlist to add the items
                Playlist playlist = playlists.get(position);

                // Adds the items to the chosen playlist through the DAO created above before
                // closing.
                dao.insertItems(items, playlist);

                // dismiss
                dismiss();
            }

            @Override
            public void onItemMenuClick(View view, int position) {
                final Playlist playlist = playlists.get(position);
                showPlaylistMenu(view, playlist);
            }
        });
        final ListView listView = view.findViewById(ViewIds2.playlistListView);

        // Add footer
        final LayoutInflater inflater = getLayoutInflater();
        final View footerView = inflater.inflate(StringIds.playlistPickerFooterLayout, null);
        // The footer is added before setAdapter because older ListView versions reject
        // addFooterView once an adapter is set.
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);

        // Set the on-click for the new playlist button
        final Button newPlaylistButton = view.findViewById(ViewIds2.newPlaylistButton);
        newPlaylistButton.setOnClickListener((View v) -> onNewPlaylistClick(v));
    }
}
