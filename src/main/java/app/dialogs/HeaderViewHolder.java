/*
 * Looks up the header title TextView once in an inflated source-picker header row, so section
 * binders can set its text directly.
 */
package app.dialogs;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.common.ViewIds2;

class HeaderViewHolder extends RecyclerView.ViewHolder {
    TextView titleView;

    HeaderViewHolder(@NonNull View view) {
        super(view);
        titleView = (TextView) view.findViewById(ViewIds2.sourcePickerHeaderTitle);
    }
}
