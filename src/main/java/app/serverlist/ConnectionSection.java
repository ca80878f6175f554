/*
 * Shows the saved server connections as one collapsible section of a sectioned RecyclerView: a
 * header with a title and a toggle button, then one row per ServerInfo. The collapsed flag is read
 * from preferences at construction and decides how many rows the section reports. The header
 * button flips and saves that flag, then tells the ConnectionListener. Each bound row passes
 * clicks to the listener together with that server and the root Metadata of its file client. The
 * list given to setServers is kept by reference, which lets ReorderableAdapter reorder it in
 * place.
 */
package app.serverlist;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import app.common.ResourceIdsPrimary;
import app.common.StringIds;
import app.common.ViewIds;
import app.prefs.AppHelper;
import app.prefs.AppPreferences;
import app.prefs.IconMapper;
import app.client.MetadataHelper;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import java.util.ArrayList;
import java.util.List;

public class ConnectionSection extends Section {
    private final Context context;
    private final ConnectionListener listener;

    /**
     * Mirrors the COLLAPSED_CONNECTION_SECTION preference; while true the section reports no rows,
     * but its header is still shown.
     */
    private boolean collapsed;
    /**
     * Starts empty so getContentItemsTotal works before setServers is called.
     */
    private List<ServerInfo> servers = new ArrayList<>();

    ConnectionSection(Context context, ConnectionListener listener) {
        super(SectionParameters.builder()
                .itemResourceId(StringIds.sectionItem)
                .headerResourceId(StringIds.sectionHeader)
                .build());
        this.context = context;
        this.listener = listener;
        collapsed = AppPreferences.getBooleanPref(context, "COLLAPSED_CONNECTION_SECTION");
    }

    public List<ServerInfo> getServers() {
        return servers;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so changes made to it by either side show
     * up here; the section does not notify the adapter when the list is replaced.
     */
    public void setServers(List<ServerInfo> servers) {
        this.servers = servers;
    }

    @Override
    public int getContentItemsTotal() {
        // if collapsed, return zero
        if (collapsed) {
            return 0;
        }
        return servers.size();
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
        HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
        headerHolder.title.setText(context.getText(ResourceIdsPrimary.connectionsTitle));
        ImageButton hideBtn = headerHolder.toggleButton;
        if (collapsed) {
            hideBtn.setImageResource(ViewIds.collapsedIcon);
        }
        else {
            hideBtn.setImageResource(ViewIds.expandedIcon);
        }
        // Flipping the flag changes the row count, but nothing in this section refreshes the view,
        // so redrawing is left to whatever handles onCollapsedChanged.
        hideBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                collapsed = !collapsed;
                AppPreferences.putBooleanPref(context, "COLLAPSED_CONNECTION_SECTION", collapsed);
                listener.onCollapsedChanged(collapsed);
            }
        });
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            final ServerInfo serverInfo = servers.get(position);
            itemHolder.icon.setImageResource(IconMapper.getServerLabelRes(context, serverInfo));
            itemHolder.name.setText(serverInfo.getName());
            itemHolder.subtitle.setVisibility(View.GONE);
            
            // Resolving the root metadata can throw and is caught below; it is read once per bind
            // and captured by the click handlers, so a click uses the value from bind time.
            final Metadata metadata = (Metadata) MetadataHelper.getFileClient(context, serverInfo).getRoot().data;
            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(view, serverInfo, metadata);
                }
            });
            // Long-click is wired only on TV or tablet, where ItemViewHolder hides the menu
            // button.
            if (AppHelper.isTvOrTablet(context)) {
                itemHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        listener.onItemLongClick(view, serverInfo, metadata);
                        return true;
                    }
                });
            }
            itemHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onMenuClick(view, serverInfo);
                }
            });
        }
        catch(Exception e) {
            Utils.logThrowable(e);
            // The holder may be a recycled one that still carries handlers for another server, so
            // all three handlers are cleared; any icon or name set before the failure is left as
            // it is.
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            itemHolder.container.setOnClickListener(null);
            itemHolder.container.setOnLongClickListener(null);
            itemHolder.menuButton.setOnClickListener(null);
        }
    }

    interface ConnectionListener {
        void onItemClick(View view, ServerInfo serverInfo, Metadata metadata);
        void onItemLongClick(View view, ServerInfo serverInfo, Metadata metadata);
        void onMenuClick(View view, ServerInfo serverInfo);
        void onCollapsedChanged(boolean collapsed);
    }
}
