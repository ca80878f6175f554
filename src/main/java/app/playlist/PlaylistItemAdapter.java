/*
 * Shows a playlist's items in a RecyclerView, reading them straight from Playlist.getItems(), so
 * drag reordering swaps entries in the playlist's own list. Each bind fills the name, the server
 * label and name, the now-playing marker and, in selection mode, a checkbox, then queues a
 * thumbnail load on a SerialExecutor. The bitmap is posted to a main-looper Handler and set only
 * if the ImageView's tag still holds that item. Clicks and finished drags go to
 * OnItemActionListener, and release() stops further thumbnail work.
 */
package app.playlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.common.ColorIds;
import app.common.StringIds;
import app.common.ViewIds;
import app.common.ViewIds2;
import app.client.MetadataHelper;
import app.client.Result2;
import app.prefs.AppHelper;
import app.prefs.IconMapper;
import app.ui2.ReorderTouchCallback;
import app.util.SerialExecutor;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistItemAdapter extends RecyclerView.Adapter<PlaylistItemAdapter.PlaylistItemViewHolder> implements ReorderTouchCallback.ReorderListener {
    /**
     * onItemClick gets the row's adapter position at click time; onMoveFinished fires once per
     * drag that moved something.
     */
    public interface OnItemActionListener {
        void onItemClick(View v, int position);

        void onMoveFinished();
    }

    private final Context context;
    private final Handler handler;
    private final Playlist playlist;
    private final SerialExecutor executor = new SerialExecutor();
    /**
     * Membership is tested with List.contains and remove, so it relies on PlaylistItem.equals.
     */
    private final List<PlaylistItem> selectedItems = new ArrayList<>();
    private boolean selectionMode;
    private OnItemActionListener listener;
    private boolean released;
    /**
     * Set by onItemMoved and cleared in onDragFinished, so a drag with no move does not notify the
     * listener.
     */
    private boolean reordered;

    public PlaylistItemAdapter(Context context, Playlist playlist) {
        this.context = context;
        this.playlist = playlist;
        handler = new Handler(Looper.getMainLooper());
    }

    @NonNull
    @Override
    public PlaylistItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(StringIds.playlistItemRow, parent, false);
        return new PlaylistItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PlaylistItemViewHolder holder, int position) {
        bindItem(holder.getView(), position);
    }

    /**
     * Sets every per-row view state in both branches, because RecyclerView reuses rows and would
     * otherwise keep the previous item's marker, image or checkbox.
     */
    private void bindItem(View view, int position) {
        PlaylistItem item = playlist.getItems().get(position);
        ServerInfo server = item.getServer();
        Metadata metadata = item.getMetadata();

        // The indicator is made visible only for the playing position of a now-playing playlist.
        // Every other row hides it.
        if(playlist.isNowPlaying() && position == playlist.getPlayingItemIndex()) {
            view.findViewById(ViewIds2.nowPlayingIndicator).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(ViewIds2.nowPlayingIndicator).setVisibility(View.GONE);
        }

        ((TextView)view.findViewById(ViewIds2.itemName)).setText(metadata.getName());

        final ImageView thumb = (ImageView)view.findViewById(ViewIds2.itemThumbnail);
        // The tag records which item this view now shows, so applyThumbnail can drop a late bitmap
        // for an earlier item. Clearing the image keeps the recycled row from showing the old
        // bitmap in the meantime.
        thumb.setTag(item);
        thumb.setImageDrawable(null);
        loadThumbnail(item, thumb);

        final ImageView serverLabel = (ImageView)view.findViewById(ViewIds2.serverIcon);
        serverLabel.setImageResource(IconMapper.getServerLabelRes(context, server));

        final TextView serverName = (TextView)view.findViewById(ViewIds2.serverName);
        serverName.setText(server.getName());

        final ImageView selectLabel = (ImageView)view.findViewById(ViewIds2.selectIcon);
        // The checkbox reflects selectedItems only when the row is bound. toggleSelection and
        // setSelectionMode do not notify, so rows change only after a rebind.
        if(selectionMode) {
            selectLabel.setVisibility(View.VISIBLE);

            if(selectedItems.contains(item)) {
                selectLabel.setImageResource(ViewIds.checkboxChecked);
            } else  {
                selectLabel.setImageResource(ViewIds.checkboxUnchecked);
            }
        } else {
            selectLabel.setVisibility(View.GONE);
        }

        // Click handler
        view.setOnClickListener((v) -> {
            // The position is read from the RecyclerView at click time.
            int current = ((RecyclerView) v.getParent()).getChildAdapterPosition(v);
            if (current != RecyclerView.NO_POSITION) {
                onItemClicked(current, v);
            }
        });
    }

    /**
     * Queues one task per bind, so fast scrolling queues many. Stale tasks still fetch, and the
     * tag check drops their results.
     */
    private void loadThumbnail(PlaylistItem item, ImageView thumb) {
        executor.execute(() -> {
            fetchThumbnail(item, thumb);
        });
    }

    @Override
    public int getItemCount() {
        return playlist.getItems().size();
    }

    /**
     * listener must be set through setListener before any click, because it is not null-checked.
     */
    private void onItemClicked(int position, View view) {
        listener.onItemClick(view, position);
    }

    /**
     * Runs on the main thread; sets the bitmap only if the view still shows the same item.
     */
    private void applyThumbnail(ImageView thumb, PlaylistItem item, Bitmap bmp) {
        // A bitmap posted before or during release() is ignored once released is set.
        if (released) return;

        Object tag = thumb.getTag();
        if (tag != null && tag.equals(item)) {
            thumb.setImageBitmap(bmp);
        }
    }

    /**
     * Uses a server result only if it succeeded with non-null data, which is cast to Bitmap.
     * Exceptions are logged and leave the row's thumbnail empty.
     */
    private void fetchThumbnail(PlaylistItem item, ImageView thumb) {
        // Skip once the adapter has been released
        if (released) return;

        ServerInfo server = item.getServer();
        Metadata metadata = item.getMetadata();

        try {
            // Use the cached thumbnail if it is newer than the file
            Metadata thumbMetadata = MetadataHelper.getThumbnailMetadata(context, metadata, server);
            File temp = new File(thumbMetadata.getPath());

            Bitmap bmp = null;

            // The comparison is strict: a cached file stamped 2000 against an item time of 2000
            // still goes to the server.
            if(temp.exists() && temp.lastModified() > metadata.getModifiedTime()) {
                bmp = AppHelper.decodeBitmap(thumbMetadata.getPath());
            } else {
                // Bitmap is not saved locally or is out of date, fetch from server
                Result2 result = MetadataHelper.getFileClient(context, server).getThumbnail2(metadata);
                if (result.success && result.data != null) {
                    bmp = (Bitmap) result.data;
                }
            }

            // Nothing is posted when no bitmap was obtained, so the row keeps the cleared image.
            if (bmp != null) {
                final Bitmap bmp2 = bmp;
                // Apply on the main thread
                handler.post(() -> {
                    applyThumbnail(thumb, item, bmp2);
                });
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        }
    }

    public void clearSelection() {
        selectedItems.clear();
    }

    public List<PlaylistItem> getSelectedItems() {
        return selectedItems;
    }

    public void toggleSelection(PlaylistItem item) {
        if(selectedItems.contains(item)) {
            selectedItems.remove(item); // remove() searches by value, not index
        } else {
            selectedItems.add(item);
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        // Does not clear selectedItems or notify the adapter.
        this.selectionMode = selectionMode;
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDragStarted(RecyclerView.ViewHolder vh) {
        // Add a border around the dragged item
        GradientDrawable d = new GradientDrawable();
        d.setStroke(1, context.getColor(ColorIds.dragBorder));
        vh.itemView.setBackground(d);
    }

    /**
     * Moves the item from fromPosition to toPosition by adjacent swaps, shifting the items in
     * between by one. For example, in [a, b, c, d], moving 1 to 3 swaps (1,2) then (2,3), giving
     * [a, c, d, b]. Calls rejected by the guard change nothing and do not mark the list reordered.
     */
    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        List<PlaylistItem> items = playlist.getItems();
        if (fromPosition >= 0 && toPosition < items.size()) {
            if (fromPosition < toPosition) {
                // Move down - swap items one by one
                for (int i = fromPosition; i < toPosition; i++) {
                    if (i + 1 < items.size()) {
                        Collections.swap(items, i, i + 1);
                    }
                }
            } else {
                // Move up - swap items in reverse
                for (int i = fromPosition; i > toPosition; i--) {
                    if (i - 1 >= 0) {
                        Collections.swap(items, i, i - 1);
                    }
                }
            }

            // One notifyItemMoved per callback keeps RecyclerView's positions in step with the
            // swapped list.
            notifyItemMoved(fromPosition, toPosition);

            reordered = true;
        }
    }

    @Override
    public void onDragFinished(RecyclerView.ViewHolder vh) {
        // The listener is told only when at least one move happened during this drag. The
        // background reset below removes the border set in onDragStarted.
        if(reordered) {
            listener.onMoveFinished();
            reordered = false;
        }

        // Remove any chrome from the item being dragged
        vh.itemView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void release() {
        released = true;
        // A task already running checked released only at its start, so it may still post a
        // bitmap, which applyThumbnail then drops.
        executor.cancelAll();
    }

    /**
     * Keeps only the row's root view; bindItem looks up the child views on every bind.
     */
    public static class PlaylistItemViewHolder extends RecyclerView.ViewHolder {
        private final View view;

        public PlaylistItemViewHolder(View view) {
            super(view);
            this.view = view;
        }

        public View getView() {
            return view;
        }
    }
}
