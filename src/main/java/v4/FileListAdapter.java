/*
 * Shows a list of Metadata entries in a RecyclerView, with registered header views before them and
 * footer views after them, each header and footer getting its own view type. An adapter position
 * maps to an item by subtracting the header count, and positions at or past headers plus items are
 * footers, which show a folder/file count or an empty message. ItemViewHolder binds each data row:
 * name, date, size, pin, checkbox and options button. It also routes click, drag-start and drop
 * events to the ItemActionListener with the row's current position. Thumbnails and APK icons are
 * made by tasks queued on taskExecutor; cancelPendingLoads marks them stale so they and their UI
 * updates return early, and the next submitTask starts a fresh executor.
 */
package v4;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.collection.SparseArrayCompat;
import androidx.core.view.DragStartHelper;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.util.Cancellable;
import app.util.FileHelper;
import app.util.SerialExecutor;
import app.util.ThumbnailLoader;
import app.util.Utils;

import app.common.R;
import app.common.StorageProtocol;
import app.explorer.ui.FileDragListener;
import app.common.AppConstants.LayoutType;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import app.prefs.AppHelper;
import app.prefs.AppPreferences;
import app.prefs.BackgroundTasks;
import app.prefs.IconMapper;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.Result2;

import app.sync.SyncJob;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ItemViewHolder> {

    /**
     * Every position passed to these callbacks is an adapter position, so it includes headers.
     * ItemViewHolder calls them only for data rows, which means getItem(position) turns the
     * position back into the Metadata.
     */
    public interface ItemActionListener {
        void onItemClick(View v, int position);
        void onDragStart2(View v, int position);
        void onItemButtonClick(View v, int position);
        void onDrop(View v, int position, DragEvent event, ServerInfo serverInfoSrc, List<Metadata> src);
    }

    // View type keys of header and footer views start at these offsets.
    private static final int HEADER_BASE = 1000000;
    /**
     * A key is the base plus the view's index at insertion, so the first footer is FOOTER_BASE and
     * the second is FOOTER_BASE + 1. These keys are also returned as view types, which keeps them
     * apart from the default data row type 0.
     */
    private static final int FOOTER_BASE = 2000000;

    /**
     * The protocol of this server decides several things: the folder icons, the localized folder
     * names, whether a row can be selected, and whether a row can be dragged.
     */
    private final ServerInfo serverInfo;
    /**
     * Used for resources, the package manager, and the drag preview layout found in its view
     * hierarchy.
     */
    private final Activity activity;

    /**
     * May be null; every dispatch below checks for null first.
     */
    private ItemActionListener listener;
    /**
     * Keys grow with size and headers are only added, so keyAt(i) is the i-th header added and
     * equals HEADER_BASE + i.
     */
    private final SparseArrayCompat<View> headerViews = new SparseArrayCompat<>();
    private final SparseArrayCompat<View> footerViews = new SparseArrayCompat<>();

    /**
     * The adapter's backing list. getItems hands out this same list, so a caller that changes it
     * must also notify the adapter.
     */
    private final List<Metadata> items = new ArrayList<>();
    /**
     * Membership is tested with contains and remove, so it follows Metadata.equals. replaceItems
     * empties it, but appendItems keeps it.
     */
    private final List<Metadata> selectedItems = new ArrayList<>();

    /**
     * Replaced by submitTask after cancelPendingLoads, so that new tasks do not share the
     * cancelled executor.
     */
    private SerialExecutor taskExecutor = new SerialExecutor();
    /**
     * Set by cancelPendingLoads and cleared by the next submitTask. Queued tasks and their UI
     * updates check it and return without touching views.
     */
    private boolean stale;
    private boolean selectMode;
    private LayoutType viewMode;
    /**
     * While set, footer binding delays its count update instead of reading items at once.
     */
    public boolean refreshPending;
    /**
     * Picks the empty-search message instead of the empty-folder message when items is empty.
     */
    boolean searching;

    public FileListAdapter(ServerInfo serverInfo, Activity activity) {
        this.serverInfo = serverInfo;
        this.activity = activity;
        // Ids come from getItemId, which uses Metadata.hashCode for data rows. Two items with
        // equal hash codes would therefore share an id.
        setHasStableIds(true);
    }

    public List<Metadata> getItems() {
        return items;
    }

    /**
     * Header positions clamp to index 0 and so return the first item. Positions past the data give
     * null. Example: with 1 header and 3 items, position 0 gives item 0, position 3 gives item 2,
     * and position 4 gives null.
     */
    public Metadata getItem(int position) {
        int itemPosition = toDataIndex(position);
        if (itemPosition < items.size()) {
            return items.get(itemPosition);
        }
        return null;
    }

    public List<Metadata> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Skips entries already selected, so calling it twice leaves no duplicates. Like the other
     * selection methods, it does not notify the adapter.
     */
    public void selectAll() {
        for (Metadata item : items) {
            if (!selectedItems.contains(item)) {
                selectedItems.add(item);
            }
        }
    }

    public void select(Metadata item) {
        if (!selectedItems.contains(item)) {
            selectedItems.add(item);
        }
    }

    public void toggleSelection(Metadata item) {
        if (selectedItems.contains(item)) {
            selectedItems.remove(item);
        } else {
            selectedItems.add(item);
        }
    }

    /**
     * Pending loads are cancelled first, so no queued task paints a thumbnail into a row that now
     * shows a new item. The selection is cleared because it may refer to entries that are gone.
     * The caller must notify the adapter.
     */
    public void replaceItems(List<Metadata> newItems) {
        cancelPendingLoads();
        selectedItems.clear();
        items.clear();
        items.addAll(newItems);
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public void setViewMode(LayoutType mode) {
        this.viewMode = mode;
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * The key is taken from the current footer count, which keeps footer keys contiguous from
     * FOOTER_BASE.
     */
    public void addFooterView(View view) {
        footerViews.put(FOOTER_BASE + footerViews.size(), view);
    }

    public void addHeaderView(View view) {
        headerViews.put(HEADER_BASE + headerViews.size(), view);
    }

    /**
     * Unlike replaceItems, this keeps the selection and any pending thumbnail loads.
     */
    public void appendItems(List<Metadata> newItems) {
        items.addAll(newItems);
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + getFooterCount() + getItemDataCount();
    }

    @Override
    public long getItemId(int position) {
        // Header i has key HEADER_BASE + i, so position + HEADER_BASE finds it. If no view or item
        // is found, the position itself is used as the id.
        long id = position;
        if (isHeader(position)) {
            Object obj = headerViews.get(position + HEADER_BASE);
            if (obj == null) return position;
            id = obj.hashCode();
        } else if (isFooter(position)) {
            // Example: with 1 header and 3 items, position 4 gives key FOOTER_BASE + 4 - 1 - 3 =
            // FOOTER_BASE, which is the first footer.
            Object obj = footerViews.get(FOOTER_BASE + position - getHeaderCount() - getItemDataCount());
            if (obj == null) return position;
            id = obj.hashCode();
        } else {
            Metadata m = getItem(position);
            if (m == null) return position;
            id = m.hashCode();
        }
        return id;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            return headerViews.keyAt(position);
        } else if (isFooter(position)) {
            return footerViews.keyAt(position - getHeaderCount() - getItemDataCount());
        } else {
            return super.getItemViewType(position - getHeaderCount());
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Only a GridLayoutManager already set when the adapter attaches is adjusted. The old
        // lookup is captured before it is replaced, so data rows keep its sizing while headers and
        // footers take the full span count.
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager manager = (GridLayoutManager) layoutManager;
            GridLayoutManager.SpanSizeLookup spanSizeLookup = manager.getSpanSizeLookup();
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int viewType = getItemViewType(position);
                    if (headerViews.get(viewType) != null) {
                        return manager.getSpanCount();
                    } else if (footerViews.get(viewType) != null) {
                        return manager.getSpanCount();
                    }
                    if (spanSizeLookup != null) {
                        return spanSizeLookup.getSpanSize(position);
                    }
                    // With no earlier lookup, each data row takes one span.
                    return 1;
                }
            });
        }
    }

    @Override
    public @NonNull FileListAdapter.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        // A registered header or footer view becomes the item view as it is, with no inflation.
        if (headerViews.get(viewType) != null) {
            v = headerViews.get(viewType);
            return new ItemViewHolder(v);

        } else if (footerViews.get(viewType) != null) {
            v = footerViews.get(viewType);
            return new ItemViewHolder(v);

        } else if (viewMode == LayoutType.GRID_LAYOUT_MANAGER) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_item_primary_grid, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_item_primary, parent, false);
        }
        return new ItemViewHolder(v);
    }

    @Override
    public void onViewAttachedToWindow(FileListAdapter.ItemViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // StaggeredGridLayoutManager has no span lookup, so headers and footers are made full
        // width through their layout params when they attach.
        int position = holder.getLayoutPosition();
        if (isHeader(position) || isFooter(position)) {
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (lp != null && lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) lp;
                layoutParams.setFullSpan(true);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull FileListAdapter.ItemViewHolder holder, int position) {
        // Headers are static, so nothing is bound for them. Footers recount items each time they
        // are bound.
        if (isHeader(position)) {
            return;
        } else if (isFooter(position)) {
            if (refreshPending) {
                // The count runs later through BackgroundTasks.runDelayed with 500, rather than
                // from the items list as it is now.
                BackgroundTasks.runDelayed(500, new BackgroundTasks.Action() {
                    @Override
                    public void run() {
                        holder.updateEmptyState();
                    }
                });
            } else {
                holder.updateEmptyState();
            }
            return;
        }
        // Header count is subtracted; the earlier checks make sure the position is inside items.
        int pos = toDataIndex(position);
        Metadata item = items.get(pos);
        holder.bind(item);
    }

    /**
     * False for the local "Synced" entry, and for every row when AppHelper reports a TV or tablet.
     * bind uses this to hide both the options button and the checkbox.
     */
    public boolean isSelectable(Metadata metadata) {
        boolean selectable = true;
        if (serverInfo.getProtocol().equals(StorageProtocol.ProtocolTypeLocal)) {
            if (metadata.getName().equals("Synced")) {
                selectable = false;
            }
        }
        return !AppHelper.isTvOrTablet(activity) && selectable;
    }

    public void cancelPendingLoads() {
        // Queued tasks see this flag and return early. cancelAll is then asked to drop or cancel
        // the queued work.
        stale = true;
        taskExecutor.cancelAll();
    }

    public void clearSelection() {
        selectedItems.clear();
    }

    /**
     * Serves headers, footers and data rows alike. bind is called only for data rows.
     * updateEmptyState is called only for footers and needs item_empty and item_status in the
     * footer view.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * The Metadata last bound. Thumbnail tasks compare it by identity to find out whether the
         * holder has been recycled to another item.
         */
        private Metadata item;
        private final View rowView;
        /**
         * Set once bindThumbnail has run. From then on, the thumbnail is reloaded only when a
         * different Metadata instance is bound.
         */
        private boolean bound;

        public ItemViewHolder(View v) {
            super(v);
            this.rowView = v;
        }

        /**
         * Fills the shared drag_file_info_layout in the activity with the row's current icon
         * drawable, the item's name and the count being dragged. That layout must exist in the
         * activity for this to work, and the shadow draws that view.
         */
        private View.DragShadowBuilder createDragShadow(Metadata item, int totalSelected) {
            ImageView imagePreview;
            if (viewMode == LayoutType.GRID_LAYOUT_MANAGER) {
                imagePreview = this.rowView.findViewById(R.id.item_icon_g);     // grid, image preview
            } else {
                imagePreview = this.rowView.findViewById(R.id.item_icon);       // list, image preview
            }
            View v = activity.findViewById(R.id.drag_file_info_layout);
            ImageView iconPreview = v.findViewById(R.id.drag_preview);
            iconPreview.setImageDrawable(imagePreview.getDrawable());
            TextView textView = (TextView) v.findViewById(R.id.drag_name);
            textView.setText(item.getName());
            TextView numSelectedPreview = (TextView) v.findViewById(R.id.drag_num_selected);
            numSelectedPreview.setText(String.valueOf(totalSelected));
            return new View.DragShadowBuilder(v);
        }

        /**
         * The item is stored as the icon's tag so that async results can check the view still
         * shows it. Folders get an icon chosen by protocol; a local folder carrying a SyncJob uses
         * the icon of that job's remote server.
         */
        private void bindThumbnail(Metadata item) {
            boolean task = true;
            bound = true;
            ImageView imagePreview;
            if (viewMode == LayoutType.GRID_LAYOUT_MANAGER) {
                imagePreview = this.rowView.findViewById(R.id.item_icon_g); // grid
            } else {
                imagePreview = this.rowView.findViewById(R.id.item_icon);   // list
            }
            imagePreview.setTag(item);
            if (item.isFolder()) {
                if (serverInfo.getProtocol().equals(StorageProtocol.ProtocolTypeLocal)) {
                    SyncJob syncJob = item.getExtraInfo();
                    if (syncJob != null) {
                        imagePreview.setImageResource(IconMapper.getServerIcon(syncJob.remoteServer, item));
                    } else {
                        imagePreview.setImageResource(IconMapper.getServerIcon(serverInfo, item));
                    }
                } else {
                    imagePreview.setImageResource(R.drawable.ic_folder);
                }
            } else {
                Metadata thumbnail = MetadataHelper.getThumbnailMetadata(this.rowView.getContext(), item, serverInfo);
                File thumbFile = new File(thumbnail.getPath());
                // The cached thumbnail is used only if it is newer than the item. Example: a
                // thumbnail modified at 1000 for an item modified at 900 is used, but one for an
                // item modified at 1200 is not. Both values are compared directly, so
                // getModifiedTime must use the same milliseconds-since-epoch unit as
                // File.lastModified.
                if (thumbFile.exists() && thumbFile.lastModified() > item.getModifiedTime()) {
                    Bitmap bm = AppHelper.decodeBitmap(thumbnail.getPath());
                    if (bm != null) {
                        imagePreview.setImageBitmap(bm);
                    } else {
                        imagePreview.setImageResource(IconMapper.getFileTypeIcon(item.getName()));
                    }
                    // Even when decoding fails and the type icon is shown, no async load starts
                    // for this bind.
                    task = false;
                }

                if (task) {
                    // The type icon goes in first, so a recycled view does not keep the previous
                    // item's image while the load runs.
                    imagePreview.setImageResource(IconMapper.getFileTypeIcon(item.getName()));
                    // Images, audio and video go to the thumbnail loader. APKs get their package
                    // icon. Every other file keeps the type icon.
                    if (canLoadThumbnail(this.rowView.getContext(), item)) {
                        loadThumbnail(this, item, imagePreview);
                    } else if (Utils.isApk(item.getName())) {
                        loadApkIcon(item, imagePreview);
                    }
                }
            }
        }

        private boolean canLoadThumbnail(Context context, Metadata item) {
            // Items with any thumbnail URL are excluded, as are all loads while the auto-generate
            // preference is off.
            return item != null
                    && item.getThumbnailUrl() == null
                    && AppPreferences.isAutoGenThumbsEnabled(context)
                    && (Utils.isImage(item.getName())
                            || Utils.isAudio(item.getName())
                            || Utils.isVideo(item.getName()))
                    ;
        }

        private boolean isRebindNeeded(Metadata oldItem, Metadata newItem) {
            // Compares instances, not equals. A new but equal Metadata object from a refresh
            // therefore reloads the thumbnail.
            return !bound || newItem != oldItem;
        }

        public void bind(Metadata item) {
            boolean rebind = isRebindNeeded(this.item, item);
            this.item = item;

            // Skipping this for the same instance avoids restarting a thumbnail load on every
            // rebind, such as a checkbox refresh. All the text fields below are still refreshed.
            if (rebind) {
                bindThumbnail(item);
            }

            TextView textView;
            if (viewMode == LayoutType.GRID_LAYOUT_MANAGER) {
                textView = this.rowView.findViewById(R.id.item_text_g);            // grid, item name
            } else {
                textView = this.rowView.findViewById(R.id.item_text);              // list, item name
            }
            // FTP items with a non-empty thumbnail URL show the name followed by "->" and that
            // URL.
            if (!TextUtils.isEmpty(item.getThumbnailUrl()) && item.getProtocolType() == StorageProtocol.ProtocolTypeFTP) {
                textView.setText(item.getName() + " -> " + item.getThumbnailUrl());
            } else {
                if (item.isFolder()) {
                    String itemName = item.getName();
                    // Three fixed folder names on the local protocol are shown through string
                    // resources; all other names are shown as they are.
                    if (StorageProtocol.ProtocolTypeLocal.equals(serverInfo.getProtocol())) {
                        if ("Download".equals(itemName)) {
                            textView.setText(R.string.text_download);
                        } else if ("DCIM".equals(itemName)) {
                            textView.setText(R.string.text_dcim);
                        } else if ("Synced".equals(itemName)) {
                            textView.setText(R.string.text_synced);
                        } else {
                            textView.setText(itemName);
                        }
                    } else {
                        textView.setText(itemName);
                    }
                } else if (AppPreferences.isShowFileExtension(this.rowView.getContext())) {
                    textView.setText(item.getName());
                } else {
                    // getBaseName drops the last extension, so "report.pdf" shows "report". For
                    // ".bashrc" it returns an empty string, and the full name is shown instead.
                    String txt = FilenameUtils.getBaseName(item.getName());
                    if (Utils.isNullOrEmpty(txt)) {
                        textView.setText(item.getName());
                    } else {
                        textView.setText(txt);
                    }
                }
            }

            ImageView imagePin;
            if (viewMode == LayoutType.GRID_LAYOUT_MANAGER) {
                imagePin = this.rowView.findViewById(R.id.item_pin_g);
            } else {
                imagePin = this.rowView.findViewById(R.id.item_pin);
            }
            // The pin view may be missing from the layout, so it is null-checked. It is shown for
            // any item with a non-empty thumbnail URL.
            if (imagePin != null) {
                if (!TextUtils.isEmpty(item.getThumbnailUrl())) {
                    imagePin.setVisibility(View.VISIBLE);
                } else {
                    imagePin.setVisibility(View.INVISIBLE);
                }
            }

            // Update modified date
            TextView modifiedTextView;
            DateFormat dateFormat;
            // Both formats use the default locale. The grid shows a short date only, while the
            // list shows date and time.
            if (viewMode == LayoutType.GRID_LAYOUT_MANAGER) {
                modifiedTextView = this.rowView.findViewById(R.id.item_modified_g);
                dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);  // grid
            } else {
                modifiedTextView = this.rowView.findViewById(R.id.item_modified);
                dateFormat = DateFormat.getDateTimeInstance();  // list
            }
            // A zero or negative time means no date, so the field is cleared. Clearing matters
            // because a recycled view would otherwise keep the last row's date.
            if (item.getModifiedTime() > 0) {
                modifiedTextView.setText(dateFormat.format(new Date(item.getModifiedTime())));
            } else {
                modifiedTextView.setText("");
            }
            if (item.getProtocolType() == StorageProtocol.ProtocolTypeSamba && item.isFolder()) {
                // A Samba folder with no time, such as a share, shows "Share" instead of a blank.
                if (item.getModifiedTime() <= 0) {
                    modifiedTextView.setText("Share");
                }
            }

            // Update size
            TextView sizeTextView;
            if (viewMode == LayoutType.GRID_LAYOUT_MANAGER) {
                sizeTextView = this.rowView.findViewById(R.id.item_size_g);        // grid
            } else {
                sizeTextView = this.rowView.findViewById(R.id.item_size);          // list
            }
            // This is a null check, unlike the isEmpty checks above, so an empty but non-null
            // thumbnail URL also hides the size.
            if (item.isFolder() || item.getThumbnailUrl() != null) {
                sizeTextView.setText("");
            } else {
                sizeTextView.setText(Utils.formatFileSize(item.getFileSize()));
            }

            // Update options button.
            ImageButton optionBtn;
            if (viewMode == LayoutType.GRID_LAYOUT_MANAGER) {
                optionBtn = this.rowView.findViewById(R.id.item_options_g);        // grid
            } else {
                optionBtn = this.rowView.findViewById(R.id.item_options);          // list
            }

            // Update selection checkbox.
            ImageView checkBoxImage;
            if (viewMode == LayoutType.GRID_LAYOUT_MANAGER) {
                checkBoxImage = this.rowView.findViewById(R.id.item_checkbox_g);   // grid
            } else {
                checkBoxImage = this.rowView.findViewById(R.id.item_checkbox);     // list
            }
            // In select mode the checkbox replaces the options button and shows whether
            // selectedItems holds this item.
            if (selectMode) {
                optionBtn.setVisibility(View.GONE);
                checkBoxImage.setVisibility(View.VISIBLE);
                if (selectedItems.contains(item)) {
                    checkBoxImage.setImageResource(R.drawable.ic_box_check_accent_32dp);
                } else {
                    checkBoxImage.setImageResource(R.drawable.ic_box_empty_gray_32dp);
                }
            } else {
                optionBtn.setVisibility(View.VISIBLE);
                checkBoxImage.setVisibility(View.GONE);
            }

            // This runs after the select-mode branch, so rows that cannot be selected hide both
            // controls in either mode.
            if (!isSelectable(this.item)) {
                optionBtn.setVisibility(View.GONE);
                checkBoxImage.setVisibility(View.GONE);
            }

            // Setup DragStartHelper
            DragStartHelper dragStartHelper = new DragStartHelper(this.rowView, new DragStartHelper.OnDragStartListener() {
                @Override
                public boolean onDragStart(View v, DragStartHelper helper) {
                    // The position is read when the drag starts, not at bind time, so it stays
                    // right after items move. The listener hears of the drag before any drag data
                    // is built.
                    int position = getBindingAdapterPosition();
                    if (listener != null && !isHeader(position) && !isFooter(position)) {
                        listener.onDragStart2(v, position);
                    }

                    // This is the callback where we decide to start a drag and drop
                    List<Metadata> dropItems = new ArrayList<>();
                    // The drag carries the whole selection plus the pressed row if it is not
                    // already in it. Example: with 2 selected, dragging a third row carries 3;
                    // dragging one of the 2 carries 2.
                    if (selectedItems.size() > 0) {
                        dropItems.addAll(selectedItems);
                    }

                    if (!selectedItems.contains(item)) {
                        dropItems.add(item);
                    }

                    try {
                        // The description is labelled with the pressed item's name. Each clip item
                        // wraps an Intent holding the server info and one Metadata. dropItems also
                        // travels as the drag's local state.
                        String[] mimeType = new String[2];
                        mimeType[0] = ClipDescription.MIMETYPE_TEXT_INTENT;
                        mimeType[1] = ClipDescription.MIMETYPE_TEXT_URILIST;
                        ClipData dragData = null;
                        ClipDescription description = new ClipDescription(item.getName(), mimeType);

                        for (Metadata it : dropItems) {
                            Intent intent = new Intent();
                            intent.putExtra("INTENT_EXTRA_SERVER_INFO", serverInfo);
                            intent.putExtra("INTENT_EXTRA_METADATA", it);
                            ClipData.Item adapterItem = new ClipData.Item(intent);
                            if (dragData == null) {
                                dragData = new ClipData(description, adapterItem);
                            } else {
                                dragData.addItem(adapterItem);
                            }
                        }

                        View.DragShadowBuilder shadow = createDragShadow(item, dropItems.size());

                        // When dragging is not allowed, no drag starts, but true is still
                        // returned, so the gesture counts as handled.
                        if (isDragAllowed(item)) {
                            // Up to Android 12 (S) the drag stays within the app's windows. Later
                            // versions add DRAG_FLAG_GLOBAL so the drag can cross into other
                            // windows.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
                                v.startDragAndDrop(dragData, shadow, dropItems, 0);
                            } else {
                                v.startDragAndDrop(dragData, shadow, dropItems, View.DRAG_FLAG_GLOBAL);
                            }
                        }
                        return true;
                    } catch (Exception ee) {
                    }
                    // Reached only when building the clip or shadow throws, for example when the
                    // drag preview layout is missing.
                    return false;
                }
            });

            // A new helper is created and attached on each bind. attach sets the row's long-click
            // and touch listeners, so these replace the ones from the last bind.
            dragStartHelper.attach();

            // Handles drag events over this row. A drop is passed on with the row's position at
            // the moment of the drop, and only for data rows.
            FileDragListener dragListener = new FileDragListener(activity, rowView, item, new FileDragListener.DropListener() {
                @Override
                public void onDrop(DragEvent event, ServerInfo serverInfoSrc, List<Metadata> src) {
                    int position = getBindingAdapterPosition();
                    if (listener != null && !isHeader(position) && !isFooter(position)) {
                        listener.onDrop(rowView, position, event, serverInfoSrc, src);
                    }
                }
            });
            this.rowView.setOnDragListener(dragListener);

            this.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read at click time for the same reason as in the drag handler, so rows that
                    // have moved report their current position.
                    int position = getBindingAdapterPosition();
                    if (listener != null && !isHeader(position) && !isFooter(position)) {
                        listener.onItemClick(view, position);
                    }
                }
            });

            optionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getBindingAdapterPosition();
                    if (listener != null && !isHeader(position) && !isFooter(position)) {
                        listener.onItemButtonClick(view, position);
                    }
                }
            });
        }

        public void updateEmptyState() {
            int countDir = 0;
            int countFile = 0;
            ImageView item_empty = this.rowView.findViewById(R.id.item_empty);
            TextView item_status = this.rowView.findViewById(R.id.item_status);

            for (Metadata m : items) {
                if (m.isFolder()) {
                    countDir++;
                } else {
                    countFile++;
                }
            }

            if (countDir == 0 && countFile == 0) {
                item_empty.setVisibility(View.VISIBLE);
                if (searching) {
                    item_status.setText(R.string.text_empty_search_result);
                } else {
                    item_status.setText(R.string.text_empty_file_list);
                }
            } else {
                item_empty.setVisibility(View.GONE);
                StringBuilder s = new StringBuilder();
                if (countDir > 1) {
                    String txtLabel = activity.getResources().getString(R.string.text_folders);
                    s.append(countDir).append(" ").append(txtLabel).append(", ");
                } else {
                    String txtLabel = activity.getResources().getString(R.string.text_folder);
                    s.append(countDir).append(" ").append(txtLabel).append(", ");
                }

                if (countFile > 1) {
                    String txtLabel = activity.getResources().getString(R.string.text_files);
                    s.append(countFile).append(" ").append(txtLabel);
                } else {
                    String txtLabel = activity.getResources().getString(R.string.text_file);
                    s.append(countFile).append(" ").append(txtLabel);
                }
                item_status.setText(s);
            }
        }
    }

    /**
     * Runs on taskExecutor. A local APK is read at its own path; otherwise the path of its local
     * copy from getLocalMetadata is used. If there is no file, the task ends quietly and the type
     * icon stays.
     */
    private void loadApkIcon(Metadata metadata, ImageView imagePreview) {
        try {
            submitTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (stale) {
                            return;
                        }
                        String filePath = null;
                        if (StorageProtocol.ProtocolTypeLocal.equals(metadata.getProtocolType())) {
                            filePath = metadata.getPath();
                        } else {
                            filePath = MetadataHelper.getLocalMetadata(activity, metadata, serverInfo, true)
                                    .getPath();
                        }
                        if (filePath == null || !new File(filePath).exists()) {
                            return;
                        }

                        Drawable icon = null;
                        PackageInfo packageInfo = activity.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
                        if (packageInfo != null) {
                            // The archive's paths must be set before its icon can be loaded.
                            final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                            applicationInfo.sourceDir = filePath;
                            applicationInfo.publicSourceDir = filePath;
                            icon = applicationInfo.loadIcon(activity.getPackageManager());
                            if (icon instanceof BitmapDrawable) {
                                Bitmap bm = ((BitmapDrawable)icon).getBitmap();
                                if (bm != null) {
                                    // A bitmap icon is saved as the item's thumbnail file, so the
                                    // cache check in bindThumbnail can use it on later binds.
                                    Metadata thumbnailMetadata = MetadataHelper.getThumbnailMetadata(activity, metadata, serverInfo);
                                    ThumbnailLoader.saveBitmap(bm, thumbnailMetadata.getPath());
                                }
                            }
                        }
                        final Drawable finalIcon = icon;
                        BackgroundTasks.runAction(new BackgroundTasks.Action() {
                            @Override
                            public void run() {
                                // The tag identity check drops the result if the view has since
                                // been rebound to another item.
                                if (stale || imagePreview.getTag() != metadata) {
                                    return;
                                }
                                if (finalIcon != null) {
                                    imagePreview.setImageDrawable(finalIcon);
                                } else {
                                    // If the archive could not be parsed or gave no icon, a
                                    // generic Android icon is shown.
                                    imagePreview.setImageResource(R.drawable.ic_android_32dp);
                                }
                            }
                        });
                    } catch (Exception e) {
                        Utils.logThrowable(e);
                    }
                }
            });
        } catch (Exception e) {
            // Covers a failure to queue the task; failures inside the task are logged by the inner
            // catch.
            Utils.logDebug("Failed to generate thumbnail: " + e);
        }
    }

    private void loadThumbnail(ItemViewHolder holder, Metadata metadata, ImageView imagePreview) {
        // cancel() passes cancellation to the FileClient once run has obtained it; before that,
        // cancel does nothing.
        class ThumbnailTask implements Runnable, Cancellable {
            /**
             * Set only during the fetch step of run, so cancel can reach a network request in
             * progress.
             */
            private FileClient task = null;

            private void applyBitmap(ItemViewHolder holder,
                                     Metadata metadata, ImageView imagePreview,
                                     Bitmap finalBitmap) {
                if (stale) {
                    return;
                }
                // Compared by identity, so a holder rebound to another object, even an equal one,
                // ignores the bitmap.
                if (holder.item == metadata) {
                    imagePreview.setImageBitmap(finalBitmap);
                }
            }

            @Override
            public void cancel() {
                if (task != null) {
                    task.cancel();
                }
            }

            @Override
            public void run() {
                // Checked again when the task actually runs, since the holder may have been
                // recycled or loads cancelled while it waited in the queue.
                if (stale) {
                    return;
                }
                if (holder.item != metadata) {
                    return;
                }

                final Metadata thumbnail = MetadataHelper.getThumbnailMetadata(
                        activity, metadata, serverInfo);

                File thumbFile = new File(thumbnail.getPath());
                // The cache is checked again because it may have been written after bind queued
                // this task, for example by an earlier load of the same item.
                if (thumbFile.exists() && thumbFile.lastModified() > metadata.getModifiedTime()) {
                    final Bitmap bm = AppHelper.decodeBitmap(thumbnail.getPath());
                    ThumbnailTask t = this;
                    if (bm != null) {
                        BackgroundTasks.runAction(() -> {
                            t.applyBitmap(holder, metadata, imagePreview, bm);
                        });
                    } else {
                        // Probably a corrupted file, try to delete.
                        try {
                            thumbFile.delete();
                        } catch (Exception ee) {
                        }
                    }
                    return;
                }

                Bitmap bitmap = null;
                try {
                    File thumbnailFile = new File(thumbnail.getPath());
                    // The thumbnail path's parent directories are created before the client is
                    // asked for the bitmap. Only a successful result with a non-null value is
                    // used, and it is cast to Bitmap.
                    FileHelper.createParentDirs(thumbnail.getPath());
                    task = MetadataHelper.getFileClient(activity, serverInfo);
                    final Result2 result = task.getThumbnail2(metadata);
                    if (result != null && result.success && result.value != null) {
                        bitmap = (Bitmap) result.value;
                    }
                } catch (Exception e) {
                    Utils.logThrowable(e);
                }
                final Bitmap finalBitmap = bitmap;
                BackgroundTasks.runAction(new BackgroundTasks.Action() {
                    @Override
                    public void run() {
                        if (stale) {
                            return;
                        }
                        // verify the view
                        if (finalBitmap != null && imagePreview.getTag() != null
                                && imagePreview.getTag() instanceof Metadata) {
                            Metadata tag = (Metadata) imagePreview.getTag();
                            if (tag.equals(metadata)) {
                                imagePreview.setImageBitmap(finalBitmap);
                            }
                        }
                    }
                });
            }
        };
        submitTask(new ThumbnailTask());
    }

    private int getHeaderCount() {
        return headerViews.size();
    }

    private int getFooterCount() {
        return footerViews.size();
    }

    private int getItemDataCount() {
        return items.size();
    }

    /**
     * Header positions would give a negative index, so it is clamped to 0.
     */
    private int toDataIndex(int position) {
        int newPos = position - getHeaderCount();
        if (newPos < 0) {
            newPos = 0;
        }
        return newPos;
    }

    private boolean isFooter(int position) {
        // Every position from headers plus items onward counts as a footer. Example: with 2
        // headers and no items, every position from 2 up is a footer.
        int dataStartPos = getHeaderCount() + getItemDataCount();
        return position >= dataStartPos;
    }

    private boolean isHeader(int position) {
        return position < getHeaderCount();
    }

    private void submitTask(Runnable task) {
        // The cancelled executor is left behind, and new tasks go to a fresh executor with stale
        // cleared, so the new tasks run normally.
        if (stale) {
            taskExecutor = new SerialExecutor();
            stale = false;
        }
        taskExecutor.execute(task);
    }

    private boolean isDragAllowed(Metadata metadata) {
        boolean allow = true;
        // The local "Synced" entry cannot be dragged, and no MediaStore item can be dragged.
        if (serverInfo.getProtocol().equals(StorageProtocol.ProtocolTypeLocal)) {
            if (metadata.getName().equals("Synced")) {
                allow = false;
            }
        } else if (serverInfo.getProtocol().equals(StorageProtocol.ProtocolTypeMediaStore)) {
            allow = false;
        }
        return allow;
    }

}
