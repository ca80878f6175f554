/*
 * Lists the filter items by name in a RecyclerView and colors the name of the selected row, which
 * starts as row 0. A click first calls the registered ItemClickListener with the row position,
 * then records that position as selected and highlights the clicked row. Other rows lose the
 * highlight only when they are bound again, which FilterFragment's listener triggers for the old
 * row with notifyItemChanged.
 */
package photo.editor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.common.ColorIds;
import app.common.StringIds;
import app.common.ViewIds2;

import java.util.List;

public class FilterItemAdapter extends RecyclerView.Adapter<FilterItemAdapter.FilterItemHolder> {

    private ItemClickListener itemClickListener;

    /**
     * Compared with each row's position at bind time; the starting value 0 makes the first row
     * appear selected before any click.
     */
    private int selectedPosition = 0;

    private final Context context;
    private final List<ThumbnailFiles> items;

    public FilterItemAdapter(Context context, List<ThumbnailFiles> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull FilterItemHolder holder, int position) {
        ThumbnailFiles item = items.get(position);
        holder.bind(item);
    }

    @NonNull
    @Override
    public FilterItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(StringIds.filterItem, parent, false);
        return new FilterItemHolder(view);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public class FilterItemHolder extends RecyclerView.ViewHolder {

        private final View rootView;

        public FilterItemHolder(@NonNull View itemView) {
            super(itemView);

            rootView = itemView;
        }

        private void setSelectedState(boolean selected) {
            TextView filterName = rootView.findViewById(ViewIds2.itemName);
            if (selected)                    {
                int resourceId = ColorIds.colorSelected;
                int color = context.getResources().getColor(resourceId);
                filterName.setTextColor(color);
            } else {
                filterName.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
            }

        }

        public void bind(ThumbnailFiles item) {
            TextView filterName = rootView.findViewById(ViewIds2.itemName);
            filterName.setText(item.getName());

            // Position is read from the holder, so a reused holder is colored for the row it now
            // shows.
            int position = getBindingAdapterPosition();
            if (position == selectedPosition) {
                setSelectedState(true);
            } else {
                setSelectedState(false);
            }

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getBindingAdapterPosition();
                    // The listener must be set before any row is clicked. It runs before
                    // selectedPosition changes, so rows it rebinds later compare against the new
                    // value.
                    itemClickListener.onItemClick(view, position);
                    selectedPosition = position;
                    setSelectedState(true);
                }
            });
        }
    }
}
