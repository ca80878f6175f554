/*
 * Joins the sections in one RecyclerView and handles drag-to-reorder events from
 * ReorderTouchCallback. onDragStarted records the dragged row's section and draws a border.
 * onItemMoved reorders that section's own list in place, and refuses header or footer positions as
 * well as moves into another section. onDragFinished writes new sort orders for the whole section,
 * clears the border and requests a sync. dragSection and moved carry state between these calls, so
 * for any one drag they must come in that order.
 */
package app.serverlist;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import androidx.recyclerview.widget.RecyclerView;

import app.browse.FavoriteItem;
import app.browse.FavoritesDatabase;
import app.storage.ConnectionSync;
import app.storage.ServerRepository;
import app.common.ColorIds;
import app.ui2.ReorderTouchCallback;

import com.alrinex.fileexplorer.ServerInfo;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReorderableAdapter extends SectionedRecyclerViewAdapter implements ReorderTouchCallback.ReorderListener {
    private final Context context;
    /**
     * Section of the row being dragged, or null outside a drag; a move counts only when its target
     * row is in this same section object.
     */
    private Section dragSection;
    /**
     * Set only after a move is applied, so a drag that never moved a row skips the storage writes.
     */
    private boolean moved;

    public ReorderableAdapter(Context context) {
        this.context = context;
    }

    // Helper to get the list of items for a given section
    private List itemsOf(Section section) {
        // Returns the section's own list, not a copy, so the swaps below change what the section
        // binds; any other section type gets a fresh empty list, and the bounds check then rejects
        // every move.
        if (section instanceof ConnectionSection) {
            return ((ConnectionSection) section).getServers();
        } else if (section instanceof QuickAccessSection) {
            return ((QuickAccessSection) section).getItems();
        }
        return new ArrayList();
    }

    @Override
    public void onDragStarted(RecyclerView.ViewHolder viewHolder) {
        // Find and record which section is being dragged
        dragSection = getSectionForPosition(viewHolder.getBindingAdapterPosition());

        // Show border on drag start
        GradientDrawable border = new GradientDrawable();
        int strokeWidth = 1; // line thickness
        int strokeColor = context.getColor(ColorIds.dragBorder);
        // setStroke takes its width in pixels, so the border is one pixel wide at any screen
        // density.
        border.setStroke(strokeWidth, strokeColor);
        viewHolder.itemView.setBackground(border);
    }
    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // Ignore move attempts to or from header (0) / footer (1) view types
        int viewTypeFrom = getSectionItemViewType(fromPosition);
        int viewTypeTo = getSectionItemViewType(toPosition);
        if (viewTypeFrom == 0 || viewTypeFrom == 1 || viewTypeTo == 0 || viewTypeTo == 1) {
            return;
        }

        // Lock movement to within the originating section
        Section targetSection = getSectionForPosition(toPosition);
        if (dragSection != null && dragSection == targetSection) {
            List items = itemsOf(dragSection);
            int itemToPosition = getPositionInSection(fromPosition);
            int itemFromPosition = getPositionInSection(toPosition);

            if (itemToPosition >= 0 && itemFromPosition < items.size()) {
                // Example: dragging from section row 1 to row 3 gives itemToPosition 1 and
                // itemFromPosition 3; the loop swaps 1 with 2, then 2 with 3, carrying the dragged
                // entry forward one step at a time while the rows between shift back.
                if (itemToPosition < itemFromPosition) {
                    for (int i = itemToPosition; i < itemFromPosition; i++) {
                        if ((i + 1) < items.size()) {
                            Collections.swap(items, i, i + 1);
                        }
                    }
                }
                else {
                    // Moving the other way, from 3 to 1, swaps 3 with 2 and then 2 with 1; the
                    // guards inside both loops keep every swap inside the list.
                    for (int i = itemToPosition; i > itemFromPosition; i--) {
                        if ((i - 1) >= 0) {
                            Collections.swap(items, i, i - 1);
                        }
                    }
                }
                notifyItemMoved(fromPosition, toPosition);
                moved = true;
            }
        }
    }

    @Override
    public void onDragFinished(RecyclerView.ViewHolder viewHolder) {
        // Rebuild order for the moved section
        if (dragSection != null && moved) {
            if (dragSection instanceof ConnectionSection) {
                List<ServerInfo> servers = ((ConnectionSection) dragSection).getServers();
                // Sort ids are rewritten for every server, numbered from 0 in the current list
                // order, stored as text in the server's properties and saved one server at a time.
                long sortId = 0;
                ServerRepository serverDb = new ServerRepository(context);
                for (ServerInfo serverInfo : servers) {
                    serverInfo.put("SERVERINFO_SORT_ID", String.valueOf(sortId));
                    serverDb.updateServer(serverInfo);
                    sortId++;
                }
            }
            else if (dragSection instanceof QuickAccessSection) {
                List<FavoriteItem> favorites = ((QuickAccessSection) dragSection).getItems();
                long sortId = 0;
                FavoritesDatabase favDb = new FavoritesDatabase(context);
                for (FavoriteItem favorite : favorites) {
                    favorite.setSortOrder(sortId);
                    favDb.updateSortOrder(favorite);
                    sortId++;
                }
            }
        }
        // Clear border when drag ends
        viewHolder.itemView.setBackgroundColor(0);
        // Reset state
        dragSection = null;
        moved = false;
        // A sync is requested after every drag, including drags in which nothing moved.
        ConnectionSync.requestSync(context);
    }
}
