/*
 * An ItemTouchHelper built on a callback that lets every row be dragged up and down and swiped
 * left and right. The callback turns the view holders into adapter positions and passes them to
 * OnItemTouchCallbackListener, which has to change the data and adapter itself. Without a
 * listener, swipes change nothing and moves are refused.
 */
package com.talnoto.laibao.ui.listener;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Swipe a row left or right to ask for its removal; long-press drag asks the listener to move it.
 */
public class DefaultItemTouchHelper extends ItemTouchHelper {

    public DefaultItemTouchHelper(DefaultItemTouchHelpCallback callback) {
        super(callback);
    }

    public static class DefaultItemTouchHelpCallback extends ItemTouchHelper.Callback {
        private final OnItemTouchCallbackListener mListener;

        public DefaultItemTouchHelpCallback(OnItemTouchCallbackListener listener) {
            mListener = listener;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // The same flags for every view holder, so no row is kept from dragging or swiping.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                    ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                              RecyclerView.ViewHolder target) {
            // The listener's return value tells ItemTouchHelper whether the move happened. A null
            // listener always answers false.
            return mListener != null
                    && mListener.onMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            if (mListener != null) {
                // The helper only animates the swipe out. The listener has to remove the item and
                // notify the adapter.
                mListener.onSwiped(viewHolder.getAdapterPosition());
            }
        }

        public interface OnItemTouchCallbackListener {
            void onSwiped(int adapterPosition);

            boolean onMove(int srcPosition, int targetPosition);
        }
    }
}
