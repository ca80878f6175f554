/*
 * Shows favorite locations as a collapsible section with a header, rows and a footer note, built
 * like ConnectionSection but for FavoriteItem entries. Its collapsed flag comes from its own
 * preference key and hides both the rows and the footer text. The header button toggles and saves
 * that flag, then tells the QuickAccessListener. Each row shows the favorite's metadata name with
 * its server name beneath, and passes the whole FavoriteItem to the listener. The list from
 * setItems is kept by reference, which lets ReorderableAdapter reorder it in place.
 */
package app.serverlist;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.browse.FavoriteItem;
import app.common.ResourceIdsPrimary;
import app.common.StringIds;
import app.common.ViewIds;
import app.prefs.AppHelper;
import app.prefs.AppPreferences;
import app.prefs.IconMapper;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import java.util.ArrayList;
import java.util.List;

public class QuickAccessSection extends Section {
    private final Context context;
    private final QuickAccessListener listener;

    /**
     * Persisted under COLLAPSED_QUICK_ACCESS_SECTION, separately from the connections section, so
     * each section remembers its own state.
     */
    private boolean collapsed;
    /**
     * Empty until setItems is called, so the row count is zero instead of failing before data
     * arrives.
     */
    private List<FavoriteItem> items = new ArrayList<>();

    QuickAccessSection(@NonNull Context context, @NonNull QuickAccessListener listener) {
        super(SectionParameters.builder()
                .itemResourceId(StringIds.sectionItem)
                .headerResourceId(StringIds.sectionHeader)
                .footerResourceId(StringIds.sectionFooter)
                .build());
        this.context = context;
        this.listener = listener;
        collapsed = AppPreferences.getBooleanPref(context, "COLLAPSED_QUICK_ACCESS_SECTION");
    }

    public List<FavoriteItem> getItems() {
        return items;
    }

    public void setItems(List<FavoriteItem> items) {
        this.items = items;
    }

    @Override
    public int getContentItemsTotal() {
        // if collapsed, return zero
        if (collapsed) {
            return 0;
        }
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return new FooterViewHolder(view);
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
    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
        // The footer row is still laid out when the section is collapsed; only its text goes GONE.
        // Both branches set visibility explicitly so that a reused holder always ends up with the
        // right state.
        FooterViewHolder footerHolder = (FooterViewHolder) holder;
        footerHolder.text.setText(ResourceIdsPrimary.quickAccessFooter);
        if (collapsed) {
            footerHolder.text.setVisibility(View.GONE);
        }
        else {
            footerHolder.text.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
        headerHolder.title.setText(context.getText(ResourceIdsPrimary.quickAccessTitle));
        ImageButton hideBtn = headerHolder.toggleButton;
        if (collapsed) {
            hideBtn.setImageResource(ViewIds.collapsedIcon);
        }
        else {
            hideBtn.setImageResource(ViewIds.expandedIcon);
        }
        // As in ConnectionSection, only the flag and its preference change here; the row count and
        // the footer visibility take effect only when the rows are bound again.
        hideBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                collapsed = !collapsed;
                AppPreferences.putBooleanPref(context, "COLLAPSED_QUICK_ACCESS_SECTION", collapsed);
                listener.onCollapsedChanged(collapsed);
            }
        });
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        // The position counts from this section's first row, so it indexes items directly; the
        // server and metadata stored in the favorite are used as they are.
        final FavoriteItem favorite = items.get(position);
        final ServerInfo serverInfo = favorite.getServerInfo();
        final Metadata metadata = favorite.getMetadata();
        // The icon depends on both the server and the file's metadata, while the subtitle names
        // the server the favorite belongs to.
        itemHolder.icon.setImageResource(IconMapper.getServerIcon(serverInfo, metadata));
        itemHolder.name.setText(metadata.getName());
        itemHolder.subtitle.setText(serverInfo.getName());
        itemHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, favorite);
            }
        });
        // Long-click is wired only on TV or tablet, matching the hidden menu button there.
        if (AppHelper.isTvOrTablet(context)) {
            itemHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    listener.onItemLongClick(view, favorite);
                    return true;
                }
            });
        }
        itemHolder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onMenuClick(view, favorite);
            }
        });
    }

    interface QuickAccessListener {
        void onItemClick(View view, FavoriteItem item);
        void onItemLongClick(View view, FavoriteItem item);
        void onMenuClick(View view, FavoriteItem item);
        void onCollapsedChanged(boolean collapsed);
    }
}
