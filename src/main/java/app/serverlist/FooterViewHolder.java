/*
 * Holds the footer row's text view, found once from the inflated view so that binding can set it
 * without searching again.
 */
package app.serverlist;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.common.ViewIds2;

public class FooterViewHolder extends RecyclerView.ViewHolder {
    TextView text;
    FooterViewHolder(@NonNull View itemView) {
        super(itemView);
        text = itemView.findViewById(ViewIds2.footerText);
    }
}
