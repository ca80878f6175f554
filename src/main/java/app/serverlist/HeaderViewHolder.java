/*
 * Caches a section header's title and collapse toggle; on TV or tablet the toggle is hidden, so
 * the header there gives no way to collapse, though the stored collapsed flag still applies.
 */
package app.serverlist;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.common.ViewIds2;
import app.prefs.AppHelper;

class HeaderViewHolder extends RecyclerView.ViewHolder {
    TextView title;
    ImageButton toggleButton;

    HeaderViewHolder(@NonNull View itemView) {
        super(itemView);
        title = itemView.findViewById(ViewIds2.headerTitle);
        toggleButton = itemView.findViewById(ViewIds2.headerToggle);
        if (AppHelper.isTvOrTablet(itemView.getContext())) {
            toggleButton.setVisibility(View.GONE);
        }
    }
}
