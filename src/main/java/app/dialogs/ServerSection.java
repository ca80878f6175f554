/*
 * Source-picker section listing storage locations or saved servers under a caller-set header. Each
 * row shows a server label icon and name, and a tap passes that server and its root folder to the
 * listener.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.common.StringIds;
import app.prefs.IconMapper;
import app.common.ViewIds2;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import app.client.MetadataHelper;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import java.util.ArrayList;
import java.util.List;

public class ServerSection extends Section {
    /**
     * The Context the Views that pop up in {@link ServerSection} will have.
     */
    private final Context context;

    /**
     * Implemented by the owning fragment, which opens a file list for the server at the given
     * folder.
     */
    interface OnServerClickListener {
        void onServerClick(ServerInfo serverInfo, Metadata metadata);
    }

    private final OnServerClickListener listener;
    /**
     * Null until setHeaderTitle is called; the header text is read from it at bind time.
     */
    private String headerTitle;

    /**
     * The List to show in {@link ServerSection}.
     */
    private final List<ServerInfo> servers = new ArrayList<>();

    public ServerSection(Context context, OnServerClickListener listener) {
        super(SectionParameters.builder()
                .itemResourceId(StringIds.sourcePickerItemLayout)
                .headerResourceId(StringIds.sourcePickerHeaderLayout)
                .build());
        this.context = context;
        this.listener = listener;
    }

    /**
     * Appends in order without clearing, so adding the same list twice shows each server twice.
     */
    public void addServers(List<ServerInfo> newServers) {
        servers.addAll(newServers);
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }

    @Override
    public int getContentItemsTotal() {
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
        final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
        headerViewHolder.titleView.setText(headerTitle);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;

        final ServerInfo info = servers.get(position);
        itemHolder.iconView.setImageResource(IconMapper.getServerLabelRes(context, info));
        itemHolder.nameView.setText(info.getName());
        // Server rows carry no detail line.
        itemHolder.detailView.setVisibility(View.GONE);

        final ServerInfo finalInfo = info;
        // Every bind asks that server's file client for its root, and the cast assumes getRoot's
        // value is Metadata. That same object is captured and passed on click.
        final Metadata metadata = (Metadata) MetadataHelper.getFileClient(context, info).getRoot().value;
        itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onServerClick(finalInfo, metadata);
            }
        });
    }
}
