/*
 * Links ItemTouchHelper swipes to the BatListener. Left and right are the only swipe directions,
 * no drag directions are given, and onMove refuses every move. A finished swipe hands the row's
 * adapter position to delete, which leaves removing the item and notifying the adapter to the
 * listener.
 */
package com.talderix.hijrahapp.providers.amalharian.ui.callback;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.talderix.hijrahapp.providers.amalharian.listeners.BatListener;

/**
 * Swiping a row left or right deletes it through the listener; rows are not dragged.
 */
public class BatCallback extends ItemTouchHelper.SimpleCallback {

    private final BatListener mListener;

    public BatCallback(BatListener listener) {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        mListener = listener;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        // A swiped row with no current adapter position is not passed on.
        if (position != RecyclerView.NO_POSITION) {
            mListener.delete(position);
        }
    }
}
