/*
 * Caches the clickable root, icon, name and detail views of one source-picker row, so section
 * binders can fill and wire each row without searching its view tree again.
 */
package app.dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.common.ViewIds2;

class ItemViewHolder extends RecyclerView.ViewHolder {
    View rootView;
    ImageView iconView;
    TextView nameView;
    TextView detailView;

    ItemViewHolder(@NonNull View view) {
        super(view);
        rootView = view.findViewById(ViewIds2.sourcePickerItemRoot);
        iconView = (ImageView) view.findViewById(ViewIds2.sourcePickerItemIcon);
        nameView = (TextView) view.findViewById(ViewIds2.sourcePickerItemName);
        detailView = (TextView) view.findViewById(ViewIds2.sourcePickerItemDetail);
    }
}
