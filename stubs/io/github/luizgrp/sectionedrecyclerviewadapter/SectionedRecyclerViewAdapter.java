// Stand-in for the sectioned RecyclerView adapter library (not served): a RecyclerView adapter over a list of sections.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each section gets its own three view types: key * 3 + {@link #VIEW_TYPE_HEADER},
 * {@link #VIEW_TYPE_FOOTER} or {@link #VIEW_TYPE_ITEM}; {@link #getSectionItemViewType} gives the
 * kind alone.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_FOOTER = 1;
    public static final int VIEW_TYPE_ITEM = 2;
    private static final int KINDS = 3;

    private final List<Section> sections = new ArrayList<>();
    private final Map<Section, Integer> keys = new HashMap<>();
    private final Map<Integer, Section> byKey = new HashMap<>();
    private int nextKey;

    public void addSection(Section section) {
        addSection(sections.size(), section);
    }

    public void addSection(int index, Section section) {
        if (!keys.containsKey(section)) {
            keys.put(section, nextKey);
            byKey.put(nextKey++, section);
        }
        sections.add(index, section);
    }

    public void removeSection(Section section) {
        sections.remove(section);
    }

    public int getSectionCount() {
        return sections.size();
    }

    /** Adapter position of the section's first row. */
    public int getSectionPosition(Section section) {
        int start = 0;
        for (Section s : sections) {
            if (s == section) {
                return start;
            }
            start += s.getSectionItemsTotal();
        }
        throw new IllegalArgumentException("Unknown section");
    }

    public Section getSectionForPosition(int position) {
        int start = 0;
        for (Section s : sections) {
            int end = start + s.getSectionItemsTotal();
            if (position >= start && position < end) {
                return s;
            }
            start = end;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /** Index of the content item within its section; -1 for a header or footer row. */
    public int getPositionInSection(int position) {
        Section section = getSectionForPosition(position);
        int index = position - getSectionPosition(section) - (section.hasHeader() ? 1 : 0);
        return index >= 0 && index < section.getContentItemsTotal() ? index : -1;
    }

    /** {@link #VIEW_TYPE_HEADER}, {@link #VIEW_TYPE_FOOTER} or {@link #VIEW_TYPE_ITEM}. */
    public int getSectionItemViewType(int position) {
        return getItemViewType(position) % KINDS;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section s : sections) {
            count += s.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        Section section = getSectionForPosition(position);
        int offset = position - getSectionPosition(section);
        int kind;
        if (section.hasHeader() && offset == 0) {
            kind = VIEW_TYPE_HEADER;
        } else if (section.hasFooter() && offset == section.getSectionItemsTotal() - 1) {
            kind = VIEW_TYPE_FOOTER;
        } else {
            kind = VIEW_TYPE_ITEM;
        }
        return keys.get(section) * KINDS + kind;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Section section = byKey.get(viewType / KINDS);
        int kind = viewType % KINDS;
        int layout = kind == VIEW_TYPE_HEADER ? section.parameters.headerResourceId
                : kind == VIEW_TYPE_FOOTER ? section.parameters.footerResourceId
                : section.parameters.itemResourceId;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        if (kind == VIEW_TYPE_HEADER) {
            return section.getHeaderViewHolder(view);
        } else if (kind == VIEW_TYPE_FOOTER) {
            return section.getFooterViewHolder(view);
        }
        return section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Section section = getSectionForPosition(position);
        switch (getSectionItemViewType(position)) {
            case VIEW_TYPE_HEADER:
                section.onBindHeaderViewHolder(holder);
                break;
            case VIEW_TYPE_FOOTER:
                section.onBindFooterViewHolder(holder);
                break;
            default:
                section.onBindItemViewHolder(holder, getPositionInSection(position));
        }
    }
}
