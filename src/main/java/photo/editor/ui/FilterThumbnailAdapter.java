/*
 * Shows one row per filter, with the source bitmap and a name taken from the filter's class name,
 * and marks the selected row with a border. Each bind shows the unfiltered bitmap at once, then
 * renders a filtered copy through GPUImage in the background. The copy is swapped in only if the
 * holder still shows the same filter. No row is selected until setSelectedPosition or a click sets
 * one; a click calls the listener first, then records and outlines the clicked row.
 */
package photo.editor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.common.ColorIds;
import app.common.StringIds;
import app.common.ViewIds2;
import app.prefs.BackgroundTasks;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;

import filters.GpuFilter;

public class FilterThumbnailAdapter extends RecyclerView.Adapter<FilterThumbnailAdapter.ThumbnailHolder> {

	private ThumbnailClickListener itemClickListener;

	/**
	 * -1 matches no position, so no row is outlined at first.
	 */
	private int selectedPosition = -1;

	private final Context context;
	private final List<GpuFilter> filters;
	private final Bitmap sourceBitmap;

	public FilterThumbnailAdapter(Context context, Bitmap bitmap, List<GpuFilter> filters) {
		this.context = context;
		this.sourceBitmap = bitmap;
		this.filters = filters;
	}

	@Override
	public int getItemCount() {
		return filters.size();
	}

	@Override
	public void onBindViewHolder(@NonNull ThumbnailHolder holder, int position) {
		GpuFilter filter = filters.get(position);
		holder.bind(filter);
	}

	@NonNull
	@Override
	public ThumbnailHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View itemView = inflater.inflate(StringIds.thumbnailItem, parent, false);
		return new ThumbnailHolder(itemView);
	}

	public void setOnItemClickListener(ThumbnailClickListener listener) {
		this.itemClickListener = listener;
	}

	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
	}

	public interface ThumbnailClickListener {
		void onItemClick(View view, int position);
	}

	public class ThumbnailHolder extends RecyclerView.ViewHolder {

		private final View rootView;
		/**
		 * Holders are reused, so the last filter bound is kept to tell whether a finished render
		 * still belongs to this holder.
		 */
		private GpuFilter boundFilter;

		public ThumbnailHolder(@NonNull View itemView) {
			super(itemView);

			rootView = itemView;
		}

		/** Derive a display name from the filter's class name. */
		private String getFilterName(GpuFilter filter) {
			String name = filter.getClass().getSimpleName();

			// Whenever "GPUImage" occurs anywhere, the first eight characters (its length) are
			// skipped, and the name is cut before "Filter". "GPUImageSepiaFilter" gives "Sepia"
			// and "VignetteFilter" gives "Vignette", while "Filter" alone is kept whole because
			// start 0 is not below end 0.
			int start = name.indexOf("GPUImage");
			if (start >= 0) {
				start = 8;
			} else {
				start = 0;
			}
			final int index = name.indexOf("Filter");
			int end = index < 0 ? name.length() : index;
			if (start < end) {
				name = name.substring(start, end);
			}
			return name;
		}

		private void setSelectedState(boolean selected) {
			GradientDrawable gradientDrawable = new GradientDrawable();
			if (selected)                    {
				// A 6-pixel outline in the selected color.
				gradientDrawable.setStroke(6, context.getResources().getColor(ColorIds.colorSelected));
				rootView.setBackground(gradientDrawable);
			} else {
				rootView.setBackgroundColor(Color.TRANSPARENT);
			}

		}

		public void bind(GpuFilter filter) {
			boundFilter = filter;
			ImageView thumbnail = rootView.findViewById(ViewIds2.thumbnailImage);
			thumbnail.setImageBitmap(sourceBitmap);

			TextView filterName = rootView.findViewById(ViewIds2.thumbnailName);
			filterName.setText(getFilterName(filter));

			int position = getBindingAdapterPosition();
			if (position == selectedPosition) {
				setSelectedState(true);
			} else {
				setSelectedState(false);
			}

			rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int pos = getBindingAdapterPosition();
					itemClickListener.onItemClick(rootView, pos);
					selectedPosition = pos;
					setSelectedState(true);
				}
			});

			// Render the filtered thumbnail in the background
			BackgroundTasks.runTask(new BackgroundTasks.Callback() {
				private Bitmap result;

				@Override
				public void runInBackground() {
					GPUImage gpuImage = new GPUImage(context);
					gpuImage.setFilter(filter);
					result = gpuImage.getBitmapWithFilterApplied(sourceBitmap);
				}

				@Override
				public void onComplete() {
					// Skips the update when the holder was bound to another filter during the
					// render. A null result keeps the unfiltered bitmap.
					if (result != null && boundFilter == filter) {
						thumbnail.setImageBitmap(result);
					}
				}
			});

		}
	}
}
