package com.android.bt.scale.widget.recyevent;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.android.bt.scale.widget.adapter.PrintRuleAdapter;

import java.util.Collections;
import java.util.List;

/**
 * Lets the rows of a PrintRuleAdapter be dragged up and down (after a long press) to change their order.
 * The adapter's own list is reordered as the row moves. onRemove is called after each step, while
 * the drag goes on, and onRemoved once the row is dropped.
 */
public class RecyItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private RecyclerView.Adapter<?> mAdapter;
    private IRemoveListener mListener;

    public RecyItemTouchHelperCallback(PrintRuleAdapter adapter) {
        mAdapter = adapter;
    }

    protected RecyItemTouchHelperCallback(RecyclerView.Adapter<?> adapter) {
        mAdapter = adapter;
    }

    /**
     * The adapter's own list, which the rows are moved in.
     */
    protected List<?> getDataList() {
        return ((PrintRuleAdapter) mAdapter).getDataList();
    }

    public void setRemoveListener(IRemoveListener listener) {
        mListener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        if (from < 0 || to < 0) {
            return false;
        }
        // Moving one step at a time keeps every other row in its order.
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(getDataList(), i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(getDataList(), i, i - 1);
            }
        }
        mAdapter.notifyItemMoved(from, to);
        if (mListener != null) {
            mListener.onRemove();
        }
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // No swipe direction is enabled, so rows are never swiped away.
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // The rows bound their click positions before the move, so the list is rebound now.
        if (mListener != null) {
            mListener.onRemoved();
        }
    }

    public interface IRemoveListener {
        /**
         * A row has moved one place; the list holds the new order.
         */
        void onRemove();

        /**
         * The dragged row has been dropped.
         */
        void onRemoved();
    }
}
