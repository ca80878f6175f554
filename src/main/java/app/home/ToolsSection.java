/*
 * Supplies the six fixed cells of the tools section of the home grid, under a header. Each cell's
 * icon and label come from its position, and a tap passes that same position to the listener,
 * which HomeFragment maps to an action.
 */
package app.home;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.common.ResourceIdsPrimary;
import app.common.StringIds;
import app.common.ViewIds;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

class ToolsSection extends Section {

    /**
     * Used only to read the header text.
     */
    private final Context context;

    /**
     * Receives every cell tap together with its position.
     */
    private final ItemClickListener listener;

    ToolsSection(Context ctx , ItemClickListener clickListener) {
        super(SectionParameters.builder()
                .itemResourceId(StringIds.homeGridItem)
                .headerResourceId(StringIds.homeSectionHeader)
                .build());

        this.context = ctx;
        this.listener = clickListener;
    }

    @Override
    public int getContentItemsTotal() {
        // Must match the six branches in onBindItemViewHolder and the positions handled by the
        // listener.
        return 6;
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
        HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
        headerViewHolder.titleView.setText(context.getText(ResourceIdsPrimary.toolsHeader));
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        // Position counts from 0 within this section, so 0–5 match getContentItemsTotal.
        if (position == 0) {
            itemViewHolder.iconView.setImageResource(ViewIds.sendIcon);
            itemViewHolder.labelView.setText(ResourceIdsPrimary.sendFiles);
        } else if (position == 1) {
            itemViewHolder.iconView.setImageResource(ViewIds.receiveIcon);
            itemViewHolder.labelView.setText(ResourceIdsPrimary.receiveFiles);
        } else if (position == 2) {
            itemViewHolder.iconView.setImageResource(ViewIds.serverIcon);
            itemViewHolder.labelView.setText(ResourceIdsPrimary.builtInServer);
        } else if (position == 3) {
            itemViewHolder.iconView.setImageResource(ViewIds.cameraIcon);
            itemViewHolder.labelView.setText(ResourceIdsPrimary.takePhoto);
        } else if (position == 4) {
            itemViewHolder.iconView.setImageResource(ViewIds.netDiagIcon);
            itemViewHolder.labelView.setText(ResourceIdsPrimary.networkDiagnostics);
        } else if (position == 5) {
            itemViewHolder.iconView.setImageResource(ViewIds.wakeOnLanIcon);
            itemViewHolder.labelView.setText(ResourceIdsPrimary.wakeOnLan);
        }

        // A new listener is set on each bind, replacing the one left from a recycled holder, so a
        // tap always reports the current position.
        itemViewHolder.itemLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(v, position);
                    }
                });
    }

    /**
     * Callback that lets the hosting fragment decide what each position does.
     */
    interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
