/*
 * Drives a RecyclerView that shows a list of FavoriteItem rows followed by one extra footer row.
 * The footer is always the last position and shows either the item count or an empty-state
 * message. setItems fills the list and clears the selection, and getItemCount adds one slot for
 * the footer. getItemViewType tags that slot so onCreateViewHolder wraps the supplied footer view
 * instead of inflating a grid or list row. The choice between grid and list follows layoutMode.
 * Selection state lives in a separate list that bind reads to draw checkboxes. Drag reordering
 * arrives through the ReorderListener callbacks, and the listener hears about it once per drag.
 */
package app.browse;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.common.AppConstants.LayoutType;
import app.common.LayoutIds;
import app.common.StorageProtocol;
import app.common.StringIds;
import app.common.ViewIds;
import app.common.ViewIds2;
import app.client.MetadataHelper;
import app.prefs.AppHelper;
import app.prefs.IconMapper;
import app.sync.SyncJob;
import app.ui2.ReorderTouchCallback;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Adapter for a list of items followed by a footer row.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> implements ReorderTouchCallback.ReorderListener {

    /**
     * Sentinel view type for the footer, chosen so it differs from the 0 that the default
     * getItemViewType returns for every item row.
     */
    private static final int ViewTypeFooter = 2000000;

    private final List<FavoriteItem> items = new ArrayList<>();
    private final List<FavoriteItem> selected = new ArrayList<>();
    private boolean selectionMode;
    /**
     * Read only by bindFooter, to pick which empty-state message to show when there are no items.
     */
    private FavoriteItem.Category sortOrder = FavoriteItem.Category.Recents;
    private final Context context;
    /**
     * The same View instance is wrapped by every footer holder, so it must be set before the
     * adapter first creates views.
     */
    private View footerView;
    /**
     * Any value other than GRID_LAYOUT_MANAGER, including null, is handled as the list layout.
     */
    private LayoutType layoutMode;
    private ItemListener listener;
    /**
     * Set by each successful move step and cleared when the drag finishes, so onOrderChanged fires
     * once per drag rather than once per step.
     */
    private boolean moved;

    /**
     * Positions passed to these callbacks are binding adapter positions, and clicks on the footer
     * are filtered out before they reach the listener.
     */
    public interface ItemListener {
        void onItemClick(View view, int position);

        void onOrderChanged();

        void onItemLongClick(View view, int position);

        void onItemMenuClick(View view, int position);
    }

    public FileListAdapter(final Context context) {
        this.context = context;
    }

    private boolean isFooter(final int position) {
        return getItemViewType(position) == ViewTypeFooter;
    }

    @Override
    public void onDragStarted(final RecyclerView.ViewHolder viewHolder) {

    }

    /**
     * Moves one item by swapping it with each neighbour in turn. For example, moving from 1 to 3
     * swaps 1↔2 and then 2↔3, so the dragged item lands at 3 and the items that were at 2 and 3
     * shift up by one. Requiring toPosition below items.size() rejects drops onto the footer slot.
     */
    @Override
    public void onItemMoved(final int fromPosition, final int toPosition) {
        if (fromPosition >= 0 && toPosition < items.size()) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    if (i + 1 < items.size()) {
                        Collections.swap(items, i, i + 1);
                    }
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    int swapPosition = i - 1;
                    if (swapPosition >= 0) {
                        Collections.swap(items, i, swapPosition);
                    }
                }
            }
            // Notifies only the endpoint move, which matches the rotation the swaps produced, so
            // the animation stays in step with the list.
            notifyItemMoved(fromPosition, toPosition);
            moved = true;
        }
    }

    /**
     * Unlike the click handlers, this path uses listener without a null check, so a listener must
     * be set before any drag that actually moves an item.
     */
    @Override
    public void onDragFinished(final RecyclerView.ViewHolder viewHolder) {
        if (moved) {
            listener.onOrderChanged();
            moved = false;
        }
    }

    /**
     * An empty list still yields a count of 1, so the footer row with the empty message is always
     * shown.
     */
    @Override
    public int getItemCount() {
        return items.size() + 1; // 1 for footer
    }

    /**
     * With 3 items, positions 0–2 return the default type and position 3 returns the footer type.
     */
    @Override
    public int getItemViewType(final int position) {
        if (position < items.size()) {
            return super.getItemViewType(position);
        } else {
            return ViewTypeFooter;
        }
    }

    public void clearSelection() {
        selected.clear();
    }

    /**
     * Returns the adapter's own backing list rather than a copy, so changes made through it alter
     * what is displayed.
     */
    public List<FavoriteItem> getItems() {
        return items;
    }

    public List<FavoriteItem> getSelected() {
        return selected;
    }

    /**
     * Wraps any existing span lookup so the footer spans every column of a GridLayoutManager,
     * while item rows keep their previous span size or 1. This only takes effect if the grid
     * layout manager is installed before the adapter is attached.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            final GridLayoutManager.SpanSizeLookup originalSpanSizeLookup = gridLayoutManager.getSpanSizeLookup();
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(final int position) {
                    if (getItemViewType(position) == ViewTypeFooter) {
                        return gridLayoutManager.getSpanCount();
                    }
                    if (originalSpanSizeLookup != null) {
                        return originalSpanSizeLookup.getSpanSize(position);
                    }
                    return 1;
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final FileViewHolder holder, final int position) {
        if (isFooter(position)) {
            holder.bindFooter();
        } else {
            final FavoriteItem fav = items.get(position);
            holder.bind(fav);
        }
    }

    /**
     * The row layout is fixed when a holder is created, but bind looks up child views using the
     * ids of the current layoutMode. The mode therefore has to match the layout the existing
     * holders were inflated with.
     */
    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        FileViewHolder holder;

        if (viewType == ViewTypeFooter) {
            holder = new FileViewHolder(footerView);
        } else {
            final View itemView;
            if (layoutMode == LayoutType.GRID_LAYOUT_MANAGER) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.gridItem, parent, false);
            } else {
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.listItem, parent, false);
            }
            holder = new FileViewHolder(itemView);
        }
        return holder;
    }

    /**
     * Staggered grids have no span lookup, so the footer is made full width here through its
     * layout params once it is attached.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull final FileViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (isFooter(holder.getLayoutPosition())) {
            final ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            if (layoutParams != null && (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams)) {
                final StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) layoutParams;
                lp.setFullSpan(true);
            }
        }
    }

    /**
     * The contains check avoids duplicate entries when some items are already selected. Neither
     * this method nor toggleSelection notifies observers, so rows refresh only when the caller
     * triggers a rebind.
     */
    public void selectAll() {
        for (final FavoriteItem fav : items) {
            if (!selected.contains(fav)) {
                selected.add(fav);
            }
        }
    }

    /**
     * Membership is tested with FavoriteItem's equals, so an equal but distinct instance toggles
     * the same entry.
     */
    public void toggleSelection(final FavoriteItem fav) {
        if (selected.contains(fav)) {
            selected.remove(fav);
        } else {
            selected.add(fav);
        }
    }

    /**
     * The selection is cleared because it may refer to items no longer in the list. The elements
     * are copied into the adapter's own list, and observers are not notified here.
     */
    public void setItems(final List<FavoriteItem> folderItems) {
        this.selected.clear();
        this.items.clear();
        this.items.addAll(folderItems);
    }

    public void setSelectionMode(final boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setFooterView(final View footerView) {
        this.footerView = footerView;
    }

    public void setLayoutMode(final LayoutType layoutMode) {
        this.layoutMode = layoutMode;
    }

    public void setListener(final ItemListener listener) {
        this.listener = listener;
    }

    public void setSortOrder(final FavoriteItem.Category sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * An inner class, so that it can read the adapter's layoutMode, selection, listener and item
     * list directly.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder {

        private final View rootView;
        /**
         * False until the first thumbnail load; together with boundItem it lets bind skip
         * reloading the image for the same item.
         */
        private boolean bound;
        private FavoriteItem boundItem;

        public FileViewHolder(final View itemView) {
            super(itemView);
            rootView = itemView;
        }

        /**
         * Load thumbnail.
         * @param item Item to show.
         */
        private void loadThumbnail(final FavoriteItem item) {
            // Folders get a server icon or the generic folder icon. For a local folder carrying a
            // SyncJob, the icon comes from the job's remote server; a folder with no job gets the
            // generic icon; any other folder gets its own server's icon. Files try a cached
            // thumbnail first and fall back to an icon chosen from the file name.
            bound = true;

            final Metadata metadata = item.getMetadata();
            final ServerInfo server = item.getServerInfo();

            final ImageView thumbnail;
            if (layoutMode == LayoutType.GRID_LAYOUT_MANAGER) {
                thumbnail = rootView.findViewById(ViewIds2.gridThumbnail);
            } else {
                thumbnail = rootView.findViewById(ViewIds2.listThumbnail);
            }

            // Tags the ImageView with the metadata it was bound for.
            thumbnail.setTag(metadata);
            boolean defaultImage = true;
            if (metadata.isFolder()) {
                if (server.getProtocol().equals(StorageProtocol.ProtocolTypeLocal)) {
                    final SyncJob syncJob = metadata.getExtraInfo();
                    if (syncJob != null) {
                        // Show icon of remote server
                        final int icon = IconMapper.getServerIcon(syncJob.remoteServer, metadata);
                        thumbnail.setImageResource(icon);
                    } else {
                        // Set default image type is folder
                        thumbnail.setImageResource(ViewIds.folder);
                    }
                } else {
                    final int icon = IconMapper.getServerIcon(server, metadata);
                    thumbnail.setImageResource(icon);
                }
            } else {
                // Try to get image from the local cache
                final Metadata localMetadata = MetadataHelper.getThumbnailMetadata(rootView.getContext(), metadata, server);
                final File localFile = new File(localMetadata.getPath());
                if (localFile.exists() && localFile.length() > 0) {
                    final Bitmap bitmap = AppHelper.decodeBitmap(localMetadata.getPath());
                    if (bitmap != null) {
                        thumbnail.setImageBitmap(bitmap);
                        defaultImage = false;
                    }
                }

                // No cached bitmap, set default file image
                if (defaultImage) {
                    // Default file image
                    final int icon = IconMapper.getFileTypeIcon(metadata.getName());
                    thumbnail.setImageResource(icon);
                }
            }
        }

        /**
         * Compares by reference, not equals. The first bind always counts as changed because bound
         * starts false, and rebinding the very same instance returns false.
         */
        private boolean isItemChanged(final FavoriteItem old, final FavoriteItem item) {
            if (!bound || item != old) {
                return true;
            }
            return false;
        }

        /**
         * Sets the text, icons, selection state and click handlers for one row. The thumbnail is
         * reloaded only when a different item instance is bound, so rebinding the same item keeps
         * its current image without decoding again.
         */
        public void bind(final FavoriteItem item) {
            final boolean hasChanged = isItemChanged(boundItem, item);
            boundItem = item;

            final Metadata metadata = item.getMetadata();

            if (hasChanged) {
                loadThumbnail(item);
            }

            // File name
            final TextView textName;
            if (layoutMode == LayoutType.GRID_LAYOUT_MANAGER) {
                textName = rootView.findViewById(ViewIds2.gridName);
            } else {
                textName = rootView.findViewById(ViewIds2.listName);
            }

            // The " -> " suffix with the thumbnail URL appears only for FTP items whose thumbnail
            // URL is non-empty. All other items show just the name.
            if (!TextUtils.isEmpty(metadata.getThumbnailUrl()) && metadata.getProtocolType() == StorageProtocol.ProtocolTypeFTP) {
                textName.setText(metadata.getName() + " -> " + metadata.getThumbnailUrl());
            } else {
                textName.setText(metadata.getName());
            }

            // Play icon
            final ImageView imagePlayIcon;
            if (layoutMode == LayoutType.GRID_LAYOUT_MANAGER) {
                imagePlayIcon = rootView.findViewById(ViewIds2.gridPlayIcon);
            } else {
                imagePlayIcon = rootView.findViewById(ViewIds2.listPlayIcon);
            }
            // The lookup may return null, and in that case the play icon is skipped.
            if (imagePlayIcon != null) {
                if (!TextUtils.isEmpty(metadata.getThumbnailUrl())) {
                    imagePlayIcon.setVisibility(View.VISIBLE);
                } else {
                    imagePlayIcon.setVisibility(View.INVISIBLE);
                }
            }

            // File date
            final TextView textDate;
            DateFormat df;
            // Grid rows show a short date only, while list rows show both date and time, each in
            // the default locale's format.
            if (layoutMode == LayoutType.GRID_LAYOUT_MANAGER) {
                textDate = rootView.findViewById(ViewIds2.gridDate);
                df = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
            } else {
                textDate = rootView.findViewById(ViewIds2.listDate);
                df = java.text.DateFormat.getDateTimeInstance();
            }
            // A modified time of zero or less leaves the date blank.
            if (metadata.getModifiedTime() > 0) {
                textDate.setText( df.format(new Date(metadata.getModifiedTime())));
            } else {
                textDate.setText( "");
            }

            // For Samba folders without a modified time, this replaces the blank date set just
            // above with "Share".
            if (metadata.getProtocolType() == StorageProtocol.ProtocolTypeSamba &&
                    metadata.isFolder() && metadata.getModifiedTime() <= 0) {
                textDate.setText("Share");
            }

            // File size
            final TextView textSize;
            if (layoutMode == LayoutType.GRID_LAYOUT_MANAGER) {
                textSize = rootView.findViewById(ViewIds2.gridSize);
            } else {
                textSize = rootView.findViewById(ViewIds2.listSize);
            }
            // This tests the thumbnail URL for non-null rather than non-empty, so an empty URL
            // still hides the size, unlike the name and play-icon checks above.
            if (metadata.isFolder() || metadata.getThumbnailUrl() != null) {
                textSize.setText("");
            } else {
                textSize.setText(Utils.formatFileSize(metadata.getFileSize()));
            }

            // Menu button
            final ImageButton btnMenu;
            if (layoutMode == LayoutType.GRID_LAYOUT_MANAGER) {
                btnMenu = rootView.findViewById(ViewIds2.gridMenuButton);
            } else {
                btnMenu = rootView.findViewById(ViewIds2.listMenuButton);
            }
            final ImageView imageMenuCheck;
            if (layoutMode == LayoutType.GRID_LAYOUT_MANAGER) {
                imageMenuCheck = rootView.findViewById(ViewIds2.gridCheck);
            } else {
                imageMenuCheck = rootView.findViewById(ViewIds2.listCheck);
            }

            // In selection mode the menu button is removed from the layout and replaced by a
            // checkbox that reflects membership in the selected list.
            if (selectionMode) {
                btnMenu.setVisibility(View.GONE);
                imageMenuCheck.setVisibility(View.VISIBLE);
                if (selected.contains(item)) {
                    imageMenuCheck.setImageResource(ViewIds.checkboxChecked);
                } else {
                    imageMenuCheck.setImageResource(ViewIds.checkboxUnchecked);
                }
            } else {
                // Outside selection mode, the menu shows only for items not from MediaStore on
                // devices that are neither TV nor tablet. Otherwise it is made INVISIBLE, which
                // keeps its space in the row.
                if (!StorageProtocol.ProtocolTypeMediaStore.equals(metadata.getProtocolType()) && !AppHelper.isTvOrTablet(context)) {
                    btnMenu.setVisibility(View.VISIBLE);
                } else {
                    btnMenu.setVisibility(View.INVISIBLE);
                }
                imageMenuCheck.setVisibility(View.GONE);
            }

            // The handlers are reattached on every bind and read the position at click time. This
            // way, moves and insertions made after binding still report the row's current
            // position.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final int position = getBindingAdapterPosition();
                    if (listener != null && !isFooter(position)) {
                        listener.onItemClick(v, position);
                    }
                }
            });

            // Long-click handling is attached only on TV or tablet. It returns true so the long
            // press does not also produce a normal click.
            if (AppHelper.isTvOrTablet(context)) {
                rootView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View v) {
                        final int position = getBindingAdapterPosition();
                        if (listener != null && !isFooter(position)) {
                            listener.onItemLongClick(v, position);
                        }
                        return true;
                    }
                });
            }

            btnMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final int position = getBindingAdapterPosition();
                    if (listener != null && !isFooter(position)) {
                        listener.onItemMenuClick(v, position);
                    }
                }
            });
        }

        /**
         * With items present, the image is hidden and the count is inserted into the format
         * string, so 5 items format with 5. With no items, the image is shown, and the message
         * depends on whether sortOrder is Recents.
         */
        public void bindFooter() {
            final ImageView imageInfo = rootView.findViewById(ViewIds2.footerImage);
            final TextView textInfo = rootView.findViewById(ViewIds2.footerText);
            if (items.size() > 0) {
                imageInfo.setVisibility(View.GONE);
                textInfo.setText(String.format( context.getString(StringIds.itemCountFormat), items.size()));
            } else {
                imageInfo.setVisibility(View.VISIBLE);
                if (sortOrder.equals(FavoriteItem.Category.Recents)) {
                    textInfo.setText(StringIds.emptyRecents);
                } else {
                    textInfo.setText(StringIds.emptyList);
                }
            }
        }
    }
}
