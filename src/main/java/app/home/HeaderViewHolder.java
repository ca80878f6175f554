/*
 * Caches the header row's title TextView so MenuSection can set its text on each bind without
 * looking the view up again.
 */
package app.home;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.common.ViewIds2;

class HeaderViewHolder extends RecyclerView.ViewHolder
{
    TextView titleView;

    HeaderViewHolder(@NonNull View itemView)
    {
        super(itemView);
        titleView = itemView.findViewById(ViewIds2.headerTitle);
    }
}
