/*
 * RecyclerView adapter that lists the lines of a Lyrics object, highlights the current one, and
 * always appends one extra trailing item. Positions below the line count use view type 100 and a
 * clickable line layout; the last position uses type 200 and a layout whose indicator is visible
 * only when no Lyrics is set. The current position is set from outside as playback moves, and
 * clicks are reported with the adapter position.
 */
package app.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.common.LayoutIds;
import app.common.StyleIds;
import app.common.ViewIds;
import app.lyrics.LyricLine;
import app.lyrics.Lyrics;

public class QueueAdapter extends RecyclerView.Adapter<QueueAdapter.QueueViewHolder> {

  private final Context context;
  private Lyrics queue;
  private OnItemClickListener listener;
  /**
   * -1 means no line is highlighted; setQueue resets it to this value.
   */
  private int currentPosition = -1;


  public static class QueueViewHolder extends RecyclerView.ViewHolder {
    private final View view;
    private final int viewType;
    private final OnItemClickListener clickListener;

    public QueueViewHolder(View v, int viewType) {
      super(v);
      this.view = v;
      this.viewType = viewType;
      this.clickListener = null;
    }

    /**
     * The listener is captured when the holder is created, so setItemClickListener must run before
     * the adapter creates its first holders.
     */
    public QueueViewHolder(View v, int viewType, OnItemClickListener listener) {
      super(v);
      this.view = v;
      this.viewType = viewType;
      this.clickListener = listener;
    }

    public void bind(LyricLine line, boolean isActive) {
      TextView textView = view.findViewById(ViewIds.viewQueueItemText);
      textView.setText(line.getText());
      if (isActive) {
        textView.setTextAppearance(StyleIds.lyricLineActive);
      } else {
        textView.setTextAppearance(StyleIds.lyricLineNormal);
      }
      // The position is read at click time, not at bind time, so a click after items shift still
      // reports the holder's current position.
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (clickListener != null) {
            clickListener.onItemClick(v, getBindingAdapterPosition());
          }
        }
      });
    }

    public void setActive(boolean b) {
      TextView nowPlaying = view.findViewById(ViewIds.viewQueueItemIndicator);
      if (b) {
        nowPlaying.setVisibility(View.VISIBLE);
      } else {
        nowPlaying.setVisibility(View.INVISIBLE);
      }
    }
  }

  public interface OnItemClickListener {
    void onItemClick(View view, int position);
  }


  public QueueAdapter(Context context) {
    this.context = context;
  }

  /**
   * Rebinding both the old and new rows clears the old highlight and draws the new one, e.g.
   * moving from 3 to 4 refreshes rows 3 and 4.
   */
  public void setCurrentPosition(int newPosition) {
    int old = this.currentPosition;
    this.currentPosition = newPosition;
    notifyItemChanged(old);
    notifyItemChanged(newPosition);
  }

  @Override
  public void onBindViewHolder(@NonNull QueueViewHolder holder, int position) {
    if (holder.viewType == 100) {
      if (queue != null) {
        LyricLine line = queue.getLines().get(position);
        boolean isActive = position == currentPosition;
        holder.bind(line, isActive);
      }
    } else {
      holder.setActive(queue == null);
    }
  }

  @NonNull
  @Override
  public QueueAdapter.QueueViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                         int viewType) {
    QueueViewHolder viewHolder = null;

    if (viewType == 200) {
      View view = LayoutInflater.from(context).inflate(LayoutIds.music_queue_null_item, parent, false);
      viewHolder = new QueueViewHolder(view, viewType);
    } else {
      View view = LayoutInflater.from(context).inflate(LayoutIds.music_queue_item, parent, false);
      viewHolder = new QueueViewHolder(view, viewType, listener);
    }

    return viewHolder;
  }

  public void setQueue(Lyrics queue) {
    this.queue = queue;
    this.currentPosition = -1;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    // Line count plus the trailing item: three lines give 4 items, and no Lyrics gives 1.
    return (queue != null) ? queue.getLines().size() + 1 : 1;
  }

  @Override
  public int getItemViewType(int position) {
    // Only the last position gets type 200; with 3 lines, positions 0 to 2 are type 100 and
    // position 3 is type 200.
    if (position < getItemCount() - 1) {
      return 100;
    } else {
      return 200;
    }
  }

  public void setItemClickListener(OnItemClickListener listener) {
    this.listener = listener;
  }

}
