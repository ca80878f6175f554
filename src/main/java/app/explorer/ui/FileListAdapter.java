/*
 * A RecyclerView adapter that shows a list of Metadata entries in either a grid or a list layout.
 * The same layoutMode decides which item layout onCreateViewHolder inflates and which view IDs
 * bind looks up, so the two must agree. For each row, bind sets a date or subtitle line, a title
 * that may be localised, and an icon chosen by a fixed order of checks. Storage roots get a
 * used/total summary in place of the date. Clicks are forwarded to the single ItemClickListener
 * with the row's current adapter position.
 */
package app.explorer.ui;

import android.content.Context;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.common.AppConstants;
import app.common.StorageProtocol;
import app.common.ResourceIdsPrimary;
import app.common.StringIds;
import app.common.ViewIds;
import app.common.ViewIds2;
import app.prefs.IconMapper;
import app.prefs.StorageVolumes;
import app.storage.ServerRepository;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {

    /**
     * setItems fills this same list instance in place, and it is never reassigned.
     */
    private final List<Metadata> items;

    private final DateFormat dateFormat;
    private final Context context;
    /**
     * Read both when holders are created and when they are bound. Holders inflated under one mode
     * look up the other mode's view IDs if the mode changes without new holders.
     */
    private AppConstants.LayoutType layoutMode;
    private ItemClickListener itemClickListener;

    public FileListAdapter(Context ctx) {
        this.items = new ArrayList<>();
        this.dateFormat = DateFormat.getDateInstance();
        this.context = ctx;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
        Metadata item = items.get(position);
        // The server info is looked up from the repository on every bind, using the item's server
        // ID, and is needed only for the fallback icon.
        ServerInfo serverInfo = new ServerRepository(context).getServerInfo(item.getServerId());
        holder.bind(serverInfo, item);
    }

    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        if (layoutMode == AppConstants.LayoutType.GRID_LAYOUT_MANAGER) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(StringIds.gridItemLayout, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(StringIds.listItemLayout, parent, false);
        }
        return new FileViewHolder(itemView);
    }

    /**
     * Replaces the contents by clearing the list and then adding every item from the given list.
     */
    public void setItems(List<Metadata> updateItems) {
        this.items.clear();
        this.items.addAll(updateItems);
    }

    public void setLayoutMode(AppConstants.LayoutType layoutMode) {
        this.layoutMode = layoutMode;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    public class FileViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;

        public FileViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
        }

        /**
         * Returns "used/total" for the filesystem that holds the given path. It returns an empty
         * string if the path does not exist or StatFs rejects it.
         */
        private String storageSummary(File file) {
            if (!file.exists()) {
                return "";
            }

            StatFs stats = null;
            try {
                stats = new StatFs(file.getPath());
            } catch (IllegalArgumentException e) {
                Utils.logThrowable(e);
            }
            if (stats == null) {
                return "";
            }

            long blockSize   = stats.getBlockSizeLong();
            // Free space is available blocks times block size. For example, 1,000,000 blocks of
            // 4096 bytes gives 4,096,000,000 bytes, and used is total minus that figure, formatted
            // in short form.
            long available   = stats.getAvailableBlocksLong() * blockSize;
            long total       = stats.getTotalBytes();
            long used        = total - available;

            String totalFmt  = Formatter.formatShortFileSize(context, total);
            String usedFmt   = Formatter.formatShortFileSize(context, used);
            return usedFmt + "/" + totalFmt;
        }

        // Local trash folders are recognised by their path prefix
        private boolean isTrashItem(Metadata item) {
            // A match also needs local protocol and a folder; a local file with the same prefix is
            // not treated as trash.
            return StorageProtocol.ProtocolTypeLocal.equals(item.getProtocolType())
                    && item.isFolder()
                    && item.getPath().startsWith("$Owlfiles Trash ID$");
        }

        public void bind(ServerInfo serverInfo, Metadata item) {
            TextView titleTextView, dateTextView;
            ImageView iconImageView;
            // Each layout uses its own view IDs. The detail, info and extra views are hidden in
            // both layouts, so only the name, date and icon show.
            if (layoutMode == AppConstants.LayoutType.GRID_LAYOUT_MANAGER) {
                titleTextView =  rootView.findViewById(ViewIds2.gridNameView);
                dateTextView =  rootView.findViewById(ViewIds2.gridDateView);
                rootView.findViewById(ViewIds2.gridDetailView).setVisibility(View.GONE);
                rootView.findViewById(ViewIds2.gridInfoView).setVisibility(View.GONE);
                rootView.findViewById(ViewIds2.gridExtraView).setVisibility(View.GONE);
            } else {
                titleTextView =  rootView.findViewById(ViewIds2.listNameView);
                dateTextView =  rootView.findViewById(ViewIds2.listDateView);
                rootView.findViewById(ViewIds2.listDetailView).setVisibility(View.GONE);
                rootView.findViewById(ViewIds2.listInfoView).setVisibility(View.GONE);
                rootView.findViewById(ViewIds2.listExtraView).setVisibility(View.GONE);
            }

            // date text
            if (item.getModifiedTime() > 0) {
                Date date = new Date(item.getModifiedTime());
                dateTextView.setText(dateFormat.format(date));
            } else if (item.getProtocolType().equals(StorageProtocol.ProtocolTypeMediaStore)) {
                dateTextView.setText(ResourceIdsPrimary.mediaStoreSubtitle);
            } else {
                dateTextView.setText("");
            }

            // title text
            String name = item.getName();
            // External volumes and the main storage entry replace the date line set above with
            // their storage usage. The folder names that follow are only swapped for localised
            // titles.
            if (StorageVolumes.isExternalVolumeId(item.getServerId())) {
                titleTextView.setText(name);
                dateTextView.setText(storageSummary(new File(item.getPath())));
            } else if ("MainStorage".equals(name)) {
                titleTextView.setText(ResourceIdsPrimary.mainStorage);
                dateTextView.setText(storageSummary(new File(item.getPath())));
            } else if ("Download".equals(name)) {
                titleTextView.setText(ResourceIdsPrimary.download);
            } else if ("DCIM".equals(name)) {
                titleTextView.setText(ResourceIdsPrimary.dcim);
            } else if ("Pictures".equals(name)) {
                titleTextView.setText(ResourceIdsPrimary.pictures);
            } else if ("Synced".equals(name)) {
                titleTextView.setText(ResourceIdsPrimary.synced);
            } else {
                titleTextView.setText(name);
            }

            // icon image
            if (layoutMode == AppConstants.LayoutType.GRID_LAYOUT_MANAGER) {
                iconImageView =  rootView.findViewById(ViewIds2.gridIconView);
            } else {
                iconImageView =  rootView.findViewById(ViewIds2.listIconView);
            }

            // Icon checks run in this order: external volume, main storage, trash folder, the four
            // media-store server IDs, and then the mapper. The first match decides the icon.
            boolean trashItem = isTrashItem(item);
            if (StorageVolumes.isExternalVolumeId(item.getServerId())) {
                if (StorageVolumes.isRemovableVolume(context, item.getServerId())) {
                    iconImageView.setImageResource(ViewIds.viewRemovableStorage);
                } else {
                    iconImageView.setImageResource(ViewIds.viewStorageVolume);
                }
            } else if ("MainStorage".equals(name)) {
                iconImageView.setImageResource(ViewIds.viewMainStorage);
            } else if (trashItem) {
                // The trash icon shows full or empty depending on whether the trash database holds
                // any records. It is read again on each bind.
                TrashDatabase trashRepository = new TrashDatabase(context);
                if (trashRepository.loadAll().size() > 0) {
                    iconImageView.setImageResource(ViewIds.viewTrashFull);
                } else {
                    iconImageView.setImageResource(ViewIds.viewTrashEmpty);
                }
            } else if ("MEDIA_STORE_IMAGES".equals(item.getServerId())) {
                iconImageView.setImageResource(ViewIds.viewMediaImages);
            } else if ("MEDIA_STORE_VIDEOS".equals(item.getServerId())) {
                iconImageView.setImageResource(ViewIds.viewMediaVideos);
            } else if ("MEDIA_STORE_AUDIOS".equals(item.getServerId())) {
                iconImageView.setImageResource(ViewIds.viewMediaAudios);
            } else if ("MEDIA_STORE_DOCUMENTS".equals(item.getServerId())) {
                iconImageView.setImageResource(ViewIds.viewMediaDocuments);
            } else {
                int resId = IconMapper.getServerIcon(serverInfo, item);
                iconImageView.setImageResource(resId);
            }

            // listeners
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, not when the row was bound, so
                    // it follows rows that have moved since binding.
                    itemClickListener.onItemClick(v, getBindingAdapterPosition());
                }
            });

            // Only trash items react to a long click.
            if (trashItem) {
                rootView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        itemClickListener.onItemLongClick(v, getBindingAdapterPosition());
                        return true;
                    }
                });
            } else {
                // The long-click listener is cleared because holders are reused; otherwise a row
                // that once showed the trash item would keep its long-click.
                rootView.setOnLongClickListener(null);
            }
        }
    }
}
