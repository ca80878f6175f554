/*
 * Adapts RecyclerView's ItemTouchHelper to drag-only reordering and forwards each move and each
 * drag start and end to a ReorderListener. Swiping is turned off, and items may be dragged in all
 * four directions. Long-press dragging stays off until setLongPressDragEnabled(true) is called;
 * until then a drag must be started on the helper directly.
 */
package app.ui2;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ReorderTouchCallback extends ItemTouchHelper.Callback {

    private final ReorderListener listener;
    /**
     * Starts false, so long-press dragging is off by default.
     */
    private boolean longPressDragEnabled;

    public interface ReorderListener {
        void onItemMoved(int from, int to);
        void onDragStarted(RecyclerView.ViewHolder viewHolder);
        void onDragFinished(RecyclerView.ViewHolder viewHolder);
    }

    public ReorderTouchCallback(ReorderListener listener) {
        this.listener = listener;
    }

    public void setLongPressDragEnabled(boolean enabled) {
        longPressDragEnabled = enabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // The 0 passed as swipe flags allows no swipe direction.
        return makeMovementFlags(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.ViewHolder source,
                          @NonNull RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper the move happened, and the listener is the only
        // place the underlying data is moved to match it.
        listener.onItemMoved(source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // No swipe behavior.
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // This callback also runs with an idle state and a null holder when a drag ends, so only
        // the drag state is reported here; the end is reported from clearView.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            listener.onDragStarted(viewHolder);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Runs after super has reset the view, once the interaction is over.
        listener.onDragFinished(viewHolder);
    }
}
