/*
 * Caches one menu row's clickable layout, icon and label, found once from the inflated row, so
 * MenuSection can fill them and attach a click listener on each bind.
 */
package app.home;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.common.ViewIds2;

class ItemViewHolder extends RecyclerView.ViewHolder
{
    View itemLayout;
    ImageView iconView;
    TextView labelView;

    ItemViewHolder(@NonNull View itemView)
    {
        super(itemView);
        itemLayout = itemView.findViewById(ViewIds2.itemLayout);
        iconView = itemView.findViewById(ViewIds2.itemIcon);
        labelView = itemView.findViewById(ViewIds2.itemLabel);
    }
}
