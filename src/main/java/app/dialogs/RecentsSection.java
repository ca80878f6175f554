/*
 * Source-picker section listing recently used locations under a fixed header. Each row shows the
 * location's name, its server's name and a server icon, and a tap passes that item to the
 * listener.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.browse.FavoriteItem;
import app.common.ResourceIdsPrimary;
import app.common.StringIds;
import app.prefs.IconMapper;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import java.util.ArrayList;
import java.util.List;

public class RecentsSection extends Section {
    /**
     * The Context the Views that pop up in {@link RecentsSection} will have.
     */
    private final Context context;

    /**
     * Implemented by the owning fragment to open the tapped recent.
     */
    interface OnRecentClickListener {
        void onRecentClick(FavoriteItem favoriteItem);
    }

    private final OnRecentClickListener listener;

    /**
     * The List to show in {@link RecentsSection}.
     */
    private final List<FavoriteItem> recents = new ArrayList<>();

    /**
     * Rows and header inflate the shared source-picker layouts, matching the HeaderViewHolder and
     * ItemViewHolder that server sections use too.
     */
    public RecentsSection(Context context, OnRecentClickListener listener) {
        super(SectionParameters.builder()
                .itemResourceId(StringIds.sourcePickerItemLayout)
                .headerResourceId(StringIds.sourcePickerHeaderLayout)
                .build());
        this.context = context;
        this.listener = listener;
    }

    /**
     * Appends without clearing or de-duplicating, so the section shows everything added, in order.
     */
    public void addRecents(List<FavoriteItem> newRecents) {
        recents.addAll(newRecents);
    }

    @Override
    public int getContentItemsTotal() {
        return recents.size();
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new HeaderViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
        headerViewHolder.titleView.setText(ResourceIdsPrimary.recentsSectionTitle);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;

        // The position is relative to this section's own items, so it indexes recents directly.
        final FavoriteItem item = recents.get(position);

        ServerInfo info = item.getServerInfo();
        Metadata metadata = item.getMetadata();
        itemHolder.iconView.setImageResource(IconMapper.getServerIcon(info, metadata));
        itemHolder.nameView.setText(metadata.getName());
        itemHolder.detailView.setText(info.getName());
        itemHolder.detailView.setVisibility(View.VISIBLE);

        itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click handler is rebound on every bind, so it always refers to the item at
                // the current position.
                listener.onRecentClick(item);
            }
        });
    }
}
