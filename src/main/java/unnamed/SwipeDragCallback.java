/*
 * Turns ItemTouchHelper gestures on a RecyclerView into calls on an ItemActionListener, passing
 * adapter positions. getMovementFlags decides which gestures are allowed, and onMove and onSwiped
 * forward each one.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * ItemTouchHelper callback for a vertical list: a sideways swipe removes the row, a long-press
 * drag moves it. Both go to the ItemActionListener by adapter position.
 */
public class SwipeDragCallback extends ItemTouchHelper.Callback {

    private ItemActionListener listener;

    public SwipeDragCallback(ItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drags move only up and down. START and END follow the layout direction, so swiping works
        // either way in right-to-left layouts too.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // The listener's result tells ItemTouchHelper whether the row really moved.
        return listener.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Removing the row from the data and notifying the adapter are both left to the listener.
        listener.removeItem(viewHolder.getAdapterPosition());
    }
}
