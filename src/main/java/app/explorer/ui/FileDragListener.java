/*
 * Handles drags over a file-list row or the list itself. Valid folder targets get a highlight, a
 * drop is unpacked into a server and a file list for the DropListener, and a RecyclerView scrolls
 * while the pointer is near its top or bottom edge. onDrag runs the edge check first; then
 * canAcceptDrag decides whether the target reacts, and handleDrop reads each ClipData intent. The
 * scroll methods share scroller and scrollUp, and scrollRunnable reposts itself on each animation
 * frame until the scroller stops.
 */
package app.explorer.ui;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.DragEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.util.ArrayList;
import java.util.List;

public class FileDragListener implements View.OnDragListener {

    private final Context context;
    private final View view;
    private final Metadata metadata;
    private final DropListener listener;

    public interface DropListener {
        void onDrop(DragEvent event, ServerInfo serverInfo, List<Metadata> files);
    }

    public FileDragListener(Context context, View view, Metadata metadata, DropListener listener) {
        this.context = context;
        this.view = view;
        this.metadata = metadata;
        this.listener = listener;
    }

    /**
     * A drag without local state, such as one from another app, is accepted by any folder. A local
     * drag carries the dragged Metadata list. A folder rejects it as soon as one item is the
     * folder itself or already sits directly inside it.
     */
    private boolean canAcceptDrag(DragEvent event) {
        if (event.getLocalState() == null) {
            return metadata.isFolder();
        }

        if (metadata.isFolder()) {
            // an empty drag list is not accepted
            boolean accept = false;
            for (Metadata fileNode : (List<Metadata>) event.getLocalState()) {
                accept = !metadata.equals(fileNode) && !metadata.equals(fileNode.getParent());
                if (!accept) {
                    break;
                }
            }
            return accept;
        }
        return false;
    }

    private void handleDrop(DragEvent event) {

        ClipData data = event.getClipData();

        List<Metadata> files = new ArrayList<Metadata>();
        ServerInfo serverInfo = null;

        // Only items with an Intent count: the first one gives the server, and each one adds its
        // Metadata. The class loader is set before every read so the Parcelable extras unmarshal
        // with the app's classes.
        for (int i = 0; i < data.getItemCount(); i++) {
            ClipData.Item item = data.getItemAt(i);
            Intent intent = item.getIntent();
            if (intent != null) {
                if (serverInfo == null) {
                    intent.setExtrasClassLoader(ServerInfo.class.getClassLoader());
                    serverInfo = intent.getParcelableExtra("INTENT_EXTRA_SERVER_INFO");
                }
                intent.setExtrasClassLoader(Metadata.class.getClassLoader());
                Metadata nodeFile = intent.getParcelableExtra("INTENT_EXTRA_METADATA");
                files.add(nodeFile);
            }
        }

        if (listener != null) {
            if (serverInfo != null && files.size() > 0) {
                listener.onDrop(event, serverInfo, files);
            }
        }
    }

    //
    // handle auto-scrolling when moving items near the top and bottom edges
    //

    private final Runnable scrollRunnable = new Runnable() {

        @Override
        public void run() {
            // The scroller serves only as a timer: its offset is never read, and the loop ends
            // once computeScrollOffset reports it finished or aborted.
            if (scroller != null && scroller.computeScrollOffset()) {
                scrollStep();
            }
        }
    };

    private Scroller scroller;
    private boolean scrollUp;

    /**
     * Moves the list a fixed 30 pixels per frame and reposts the runnable for the next frame.
     */
    private void scrollStep() {
        if (view instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) view;
            if (scrollUp) {
                rv.scrollBy(0, -30);
            } else {
                rv.scrollBy(0, 30);
            }
            ViewCompat.postOnAnimation(view, scrollRunnable);
        }
    }

    private void startAutoScroll(boolean up) {
        scrollUp = up;
        if (scroller == null) {
            scroller = new Scroller(context, new LinearInterpolator());
        }
        // A run that is already active keeps going in the new direction. A new run first removes
        // any pending callback so two loops never post at once, then starts a 100000 ms animation
        // that keeps computeScrollOffset returning true.
        if (scroller.isFinished()) {
            view.removeCallbacks(scrollRunnable);
            scroller.startScroll(0, scroller.getCurrY(), 0, 5000, 100000);
            ViewCompat.postOnAnimation(view, scrollRunnable);
        }
    }

    private void stopAutoScroll() {
        if (scroller == null || scroller.isFinished()) {
            return;
        }
        view.removeCallbacks(scrollRunnable);
        scroller.abortAnimation();
    }

    @Override
    public boolean onDrag(View currentView, DragEvent event) {

        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            // With a height of 1000, y 950 gives h - iy = 50 and scrolls down, y 40 scrolls up,
            // and y 500 stops scrolling.
            if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
                int iy = Math.round(event.getY());
                int h = list.getMeasuredHeight();
                if (iy < 100) {
                    startAutoScroll(true);
                } else if (h - iy < 100) {
                    startAutoScroll(false);
                } else {
                    stopAutoScroll();
                }
            } else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                stopAutoScroll();
            }
        }

        if (canAcceptDrag(event)) {

            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    GradientDrawable shape = new GradientDrawable();
                    shape.setStroke(2, context.getResources().getColor(android.R.color.holo_blue_light));
                    currentView.setBackground(shape);
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    currentView.setBackgroundColor(Color.TRANSPARENT);
                    break;
                case DragEvent.ACTION_DROP:
                    handleDrop(event);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    currentView.setBackgroundColor(Color.TRANSPARENT);
                    break;
            }

            return true;
        }

        // A RecyclerView answers true even when it refuses the drop. A view that returns false for
        // ACTION_DRAG_STARTED gets no later events, including the DRAG_LOCATION events that edge
        // scrolling needs.
        return (view instanceof RecyclerView);
    }
}
