package com.talderix.hijrahapp.providers.amalharian.ui.animator;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.talderix.hijrahapp.providers.amalharian.Constant;

/**
 * Item animator of the Bat list. The row moved to the position set by setPosition slides above
 * the rows it passes.
 */
public class BatItemAnimator extends DefaultItemAnimator {

    private int mPosition = RecyclerView.NO_POSITION;

    public BatItemAnimator() {
        setAddDuration(Constant.ANIM_DURATION_MILLIS);
        setRemoveDuration(Constant.ANIM_DURATION_MILLIS);
        setMoveDuration(Constant.ANIM_DURATION_MILLIS);
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        if (holder.getLayoutPosition() == mPosition) {
            holder.itemView.bringToFront();
        }
        return super.animateMove(holder, fromX, fromY, toX, toY);
    }
}
