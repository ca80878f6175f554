/*
 * Lists one playlist's items in a bottom sheet. In normal mode, a tap broadcasts the playlist id
 * and tapped index, then closes the sheet and its parent dialog. In selection mode, taps toggle
 * selection instead, long-press drag reordering is enabled, and a delete button appears. The sheet
 * is the adapter's listener, so item taps and finished moves come back here, and removals and the
 * new order are written through PlaylistDao. The playlist object is shared with the adapter, so
 * adapter positions index directly into playlist.getItems().
 */
package app.playlist;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.StringIds;
import app.common.ViewIds;
import app.common.ViewIds2;
import app.prefs.AppHelper;
import app.promo.PurchaseHelper;
import app.ui2.ReorderTouchCallback;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;

/**
 * Shows the items of a playlist in a bottom sheet dialog. Tapping an item
 * plays it from that position.
 * <p>
 * In selection mode the user can select and remove items, and reorder them
 * by dragging.
 */
public class PlaylistDetailSheet extends BottomSheetDialogFragment implements PlaylistItemAdapter.OnItemActionListener {

    private final Playlist playlist;
    private PlaylistItemAdapter itemAdapter;
    private ReorderTouchCallback swipeCallback;

    /**
     * Android recreates fragments through the no-argument constructor, which leaves playlist null;
     * onViewCreated then dismisses the sheet.
     */
    public PlaylistDetailSheet() {
        this(null);
    }

    public PlaylistDetailSheet(Playlist playlist) {
        this.playlist = playlist;
    }

    // Dismisses the parent dialog if there is one, else this sheet
    private void dismissSheet() {
        // Any parent fragment is assumed to be a DialogFragment; a parent of another type would
        // fail this cast.
        DialogFragment parent = (DialogFragment) getParentFragment();
        if (parent != null) {
            parent.dismiss();
        } else {
            dismiss(); // Fallback: just dismiss this sheet
        }
    }

    /**
     * Deletes from the database first, then from the shared in-memory list, then redraws all rows.
     * An empty selection does nothing.
     */
    private void removeItems(List<PlaylistItem> selectedItems) {
        if (selectedItems.size() > 0) {
            final PlaylistDao dao = new PlaylistDao(requireContext());
            dao.deleteItems(selectedItems);
            playlist.getItems().removeAll(selectedItems);
            itemAdapter.notifyDataSetChanged();
        }
    }

    private void onDoneClick(View v) {
        dismiss();
    }

    private void onEditClick(Context context, View v) {
        // Switching into or out of selection mode is gated by the purchase check. If the check
        // fails, only the purchase dialog is shown.
        if (!PurchaseHelper.canAddServer(context)) {
            PurchaseHelper.showPurchaseDialog(context, getParentFragmentManager());
            return;
        }
        if (itemAdapter.isSelectionMode()) {
            exitSelectionMode();
        } else {
            enterSelectionMode();
        }
    }

    private void onDeleteClick(View v) {
        List<PlaylistItem> selectedItems = itemAdapter.getSelectedItems();
        removeItems(selectedItems);
    }

    private void enterSelectionMode() {
        // Returns quietly once the view is gone, since every step below looks up views in it.
        if (getView() == null) return;
        ((ImageButton) getView().findViewById(ViewIds2.editToggleButton)).setImageResource(ViewIds.selectionModeIcon);
        getView().findViewById(ViewIds2.doneButton).setVisibility(View.GONE);
        ((ImageButton) getView().findViewById(ViewIds2.deleteButton)).setVisibility(View.VISIBLE);

        // Enable touch-drag for reorder
        swipeCallback.setLongPressDragEnabled(true);

        // Enable item selection
        itemAdapter.setSelectionMode(true);
        // The selection is cleared on each mode switch, so a new round of selecting never starts
        // with items left from the previous one.
        itemAdapter.clearSelection();
        itemAdapter.notifyDataSetChanged();
    }

    public void exitSelectionMode() {
        if (getView() == null) return;
        ((ImageButton) getView().findViewById(ViewIds2.editToggleButton)).setImageResource(ViewIds.normalModeIcon);
        getView().findViewById(ViewIds2.doneButton).setVisibility(View.VISIBLE);
        ((ImageButton) getView().findViewById(ViewIds2.deleteButton)).setVisibility(View.GONE);

        // Disable touch-drag for reorder
        swipeCallback.setLongPressDragEnabled(false);

        // Disable item selection
        itemAdapter.setSelectionMode(false);
        itemAdapter.clearSelection();
        itemAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(View itemView, int position) {
        // In selection mode only the tapped row is redrawn to show its new selected state.
        if (itemAdapter.isSelectionMode()) {
            // Toggle selection instead of opening
            PlaylistItem item = playlist.getItems().get(position);
            itemAdapter.toggleSelection(item);
            itemAdapter.notifyItemChanged(position);
        } else {
            // The broadcast carries the playlist id and the tapped position, so a receiver can
            // start from that item; for example, tapping the third row sends index 2.
            final String INTENT_EXTRA_PLAYLIST_ID = "INTENT_EXTRA_PLAYLIST_ID";

            // Send intent to open playlist item
            final Intent intent = new Intent("com.alrinex.owlfiles.action.PLAYLIST_CHANGED");
            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.getId());
            intent.putExtra("INTENT_EXTRA_INDEX", position);
            requireContext().sendBroadcast(intent);

            // Dismiss the dialog
            dismissSheet();
        }
    }

    /**
     * Writes the order through the DAO, using the same playlist object the adapter was built with.
     */
    @Override
    public void onMoveFinished() {
        // Save the playlist item sort order
        final PlaylistDao dao = new PlaylistDao(requireContext());
        dao.updateItemOrder(playlist);
    }

    /**
     * Cancelling, for example by pressing back or tapping outside, also closes the parent dialog,
     * not just this sheet.
     */
    @Override
    public void onCancel(DialogInterface di) {
        super.onCancel(di);
        dismissSheet();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(StringIds.playlistDetailLayout, container, false);
    }

    /**
     * In landscape the sheet is set to the expanded state each time it resumes, so its full height
     * shows.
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
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is null when onViewCreated returned early for a missing playlist, hence the
        // check.
        if (itemAdapter != null) itemAdapter.release();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (playlist == null) {
            dismiss();
            return;
        }

        final Context context = requireContext();

        // Hide for TV or Tablet
        if (AppHelper.isTvOrTablet(context)) {
            View titleView = view.findViewById(ViewIds2.phoneOnlyView);
            titleView.setVisibility(View.GONE);
        }

        // Set the on-click for the done button
        view.findViewById(ViewIds2.doneButton).setOnClickListener((View v) -> onDoneClick(v));

        // Set the on click for the edit button
        final ImageView editButton = view.findViewById(ViewIds2.editToggleButton);
        editButton.setOnClickListener((View v) -> onEditClick(context, v));

        // Set the on click for the delete button
        final ImageButton deleteButton = view.findViewById(ViewIds2.deleteButton);
        deleteButton.setOnClickListener((View v) -> onDeleteClick(v));

        // Set the adapter
        itemAdapter = new PlaylistItemAdapter(context, playlist);
        itemAdapter.setListener(this);

        final RecyclerView recyclerView = view.findViewById(ViewIds2.playlistRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(itemAdapter);

        // Setup drag/swipe support
        swipeCallback = new ReorderTouchCallback(itemAdapter);
        // Drag starts disabled to match normal mode, and only enterSelectionMode turns it on. The
        // callback is built from the adapter, so the adapter has to exist first.
        swipeCallback.setLongPressDragEnabled(false);
        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }
}
