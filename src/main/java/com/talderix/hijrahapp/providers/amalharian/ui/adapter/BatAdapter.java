/*
 * Binds the caller's list of BatModel rows to checkbox rows and turns user actions into callbacks
 * rather than list edits. A checkbox change updates the model's flag and asks the BatListener to
 * move the row. A tap on the text goes to the item click listener, and a tap elsewhere on the row
 * goes to the outside click listener. The caller applies each list change and reports it back
 * through the two notify overloads, which turn the ADD, REMOVE and MOVE codes into RecyclerView
 * notifications.
 */
package com.talderix.hijrahapp.providers.amalharian.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talderix.hijrahapp.R;
import com.talderix.hijrahapp.providers.amalharian.interfaces.BatModel;
import com.talderix.hijrahapp.providers.amalharian.listeners.BatListener;
import com.talderix.hijrahapp.providers.amalharian.listeners.OnItemClickListener;
import com.talderix.hijrahapp.providers.amalharian.listeners.OnOutsideClickedListener;
import com.talderix.hijrahapp.providers.amalharian.ui.animator.BatItemAnimator;

import java.util.List;

/**
 * Checkbox rows of the Bat list. Checking a row moves it to the bottom, unchecking moves it to the
 * top. The list is owned by the caller, which edits it and then calls notify.
 */
public class BatAdapter extends RecyclerView.Adapter<BatAdapter.ViewHolder> {

    /**
     * Codes for notify: ADD and REMOVE belong to the two-argument overload and MOVE to the
     * three-argument one. Any other pairing is ignored.
     */
    public static final int ADD = 0;
    public static final int REMOVE = 1;
    public static final int MOVE = 2;

    /**
     * Kept by reference, so edits the caller makes to its list are what the next notify and bind
     * see.
     */
    private final List<BatModel> mItems;
    private final BatListener mListener;
    private OnItemClickListener mOnItemClickListener;
    private OnOutsideClickedListener mOnOutsideClickedListener;

    /**
     * The animator runs on the RecyclerView; the caller gives it the moved position before a MOVE.
     */
    public BatAdapter(List<BatModel> items, BatListener listener, BatItemAnimator animator) {
        mItems = items;
        mListener = listener;
    }

    public BatAdapter setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        return this;
    }

    public BatAdapter setOnOutsideClickListener(OnOutsideClickedListener listener) {
        mOnOutsideClickedListener = listener;
        return this;
    }

    /**
     * type ADD or REMOVE, at position.
     */
    public void notify(int type, int position) {
        if (type == ADD) {
            notifyItemInserted(position);
        } else if (type == REMOVE) {
            notifyItemRemoved(position);
        }
    }

    /**
     * type MOVE, from one position to another.
     */
    public void notify(int type, int from, int to) {
        if (type == MOVE) {
            notifyItemMoved(from, to);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bat_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final BatModel model = mItems.get(position);
        holder.text.setText(model.getText());
        // Cleared before setChecked so that binding a recycled row does not fire the previous
        // row's listener and ask for an unwanted move.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(model.isChecked());
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The position is read at event time rather than taken from bind time, since rows
            // shift after moves. A row with no current adapter position has its event dropped.
            int index = holder.getAdapterPosition();
            if (index == RecyclerView.NO_POSITION) return;
            mItems.get(index).setChecked(isChecked);
            // The flag is set before the move is requested, so the row binds in its new state.
            // Example: with 5 items, checking row 2 asks to move it from 2 to 4, the last index,
            // and unchecking asks to move it to 0.
            mListener.move(index, isChecked ? mItems.size() - 1 : 0);
        });
        holder.text.setOnClickListener(v -> {
            int index = holder.getAdapterPosition();
            if (mOnItemClickListener != null && index != RecyclerView.NO_POSITION) {
                mOnItemClickListener.onClick(mItems.get(index), index);
            }
        });
        // Taps on the row itself, outside the text view that takes its own clicks, go to the
        // outside listener when one is set.
        holder.itemView.setOnClickListener(v -> {
            if (mOnOutsideClickedListener != null) mOnOutsideClickedListener.onOutsideClicked();
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;
        final TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            // The row layout must hold views with the platform ids checkbox and text1 for these
            // lookups to find them.
            checkBox = itemView.findViewById(android.R.id.checkbox);
            text = itemView.findViewById(android.R.id.text1);
        }
    }
}
