/*
 * Caches the views of one row used by both sections: a clickable container, an icon, a name, a
 * subtitle and a menu button. On TV or tablet the menu button is hidden, and for those devices the
 * sections wire a long-click on the container instead.
 */
package app.serverlist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.common.ViewIds2;
import app.prefs.AppHelper;

class ItemViewHolder extends RecyclerView.ViewHolder {
    View container;
    ImageView icon;
    TextView name;
    TextView subtitle;
    View menuButton;

    ItemViewHolder(@NonNull View itemView) {
        super(itemView);
        container = itemView.findViewById(ViewIds2.itemContainer);
        icon = itemView.findViewById(ViewIds2.itemIcon);
        name = itemView.findViewById(ViewIds2.itemName);
        subtitle = itemView.findViewById(ViewIds2.itemSubtitle);
        menuButton = itemView.findViewById(ViewIds2.itemMenu);
        if (AppHelper.isTvOrTablet(itemView.getContext())) {
            menuButton.setVisibility(View.GONE);
        }
    }
}
