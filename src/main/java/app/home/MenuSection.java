/*
 * Supplies a sectioned RecyclerView adapter with one menu section: a header that gets a fixed
 * title, and six or seven rows that each get a fixed icon and label chosen by position. The row
 * count depends on whether PurchaseHelper reports the account as bound. Binding relies on that
 * count to keep positions within 0 to 6. Row clicks are passed with their position to the
 * OnItemClickListener given at construction, so that listener must map positions to actions in the
 * same order the binding code uses.
 */
package app.home;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.common.ResourceIdsPrimary;
import app.common.StringIds;
import app.common.ViewIds;
import app.promo.PurchaseHelper;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

public class MenuSection extends Section
{
    private final OnItemClickListener itemClickListener;
    private final Context context;

    public MenuSection(Context ctx, OnItemClickListener itemClickListener)
    {
        // The library inflates the header and item layouts named here and hands the resulting
        // views to getHeaderViewHolder and getItemViewHolder.
        super(SectionParameters.builder()
                .itemResourceId(StringIds.menuItemLayout)
                .headerResourceId(StringIds.menuHeaderLayout)
                .build());

        this.context = ctx;
        this.itemClickListener = itemClickListener;
    }



    @Override
    public int getContentItemsTotal()
    {
        // The last item is left out for bound accounts
        if (PurchaseHelper.isAccountBound(context))
        {
            // With six rows only positions 0 to 5 are bound, so the position 6 branch in
            // onBindItemViewHolder is not reached.
            return 6;
        }
        else
        {
            return 7;
        }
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
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
    {
        // The cast holds because this section's header holders come from getHeaderViewHolder.
        final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
        headerHolder.titleView.setText(context.getText(ResourceIdsPrimary.menuHeaderTitle));
    }



    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;

        // Each position from 0 to 6 gets a fixed icon and label; a position outside that range
        // would keep whatever the recycled holder showed before.
        if (position == 0)
        {
            itemHolder.iconView.setImageResource(ViewIds.firstMenuItemIcon);
            itemHolder.labelView.setText(ResourceIdsPrimary.firstMenuItemLabel);
        }
        else if (position == 1)
        {
            itemHolder.iconView.setImageResource(ViewIds.secondMenuItemIcon);
            itemHolder.labelView.setText(ResourceIdsPrimary.secondMenuItemLabel);
        }
        else if (position == 2)
        {
            itemHolder.iconView.setImageResource(ViewIds.thirdMenuItemIcon);
            itemHolder.labelView.setText(ResourceIdsPrimary.thirdMenuItemLabel);
        }
        else if (position == 3)
        {
            itemHolder.iconView.setImageResource(ViewIds.fourthMenuItemIcon);
            itemHolder.labelView.setText(ResourceIdsPrimary.fourthMenuItemLabel);
        }
        else if (position == 4)
        {
            itemHolder.iconView.setImageResource(ViewIds.fifthMenuItemIcon);
            itemHolder.labelView.setText(ResourceIdsPrimary.fifthMenuItemLabel);
        }
        else if (position == 5)
        {
            itemHolder.iconView.setImageResource(ViewIds.sixthMenuItemIcon);
            itemHolder.labelView.setText(ResourceIdsPrimary.sixthMenuItemLabel);
        }
        else if (position == 6)
        {
            itemHolder.iconView.setImageResource(ViewIds.seventhMenuItemIcon);
            itemHolder.labelView.setText(ResourceIdsPrimary.seventhMenuItemLabel);
        }

        // Set again on every bind, replacing the previous listener, so a recycled holder reports
        // the position it was most recently bound to.
        itemHolder.itemLayout.setOnClickListener(v -> notifyItemClick(position, v));
    }


    private void notifyItemClick(int position, View v)
    {
        itemClickListener.onItemClick(v, position);
    }


    /**
     * Receives the clicked row layout and the same position that onBindItemViewHolder used to pick
     * that row's icon and label.
     */
    interface OnItemClickListener
    {
        void onItemClick(View v, int position);
    }
}
