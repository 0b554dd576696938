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
        // Raised rather than brought to the front: reordering the list's children would break
        // RecyclerView's record of the rows it hides while they animate.
        holder.itemView.setTranslationZ(holder.getLayoutPosition() == mPosition ? 1 : 0);
        return super.animateMove(holder, fromX, fromY, toX, toY);
    }

    @Override
    public void onMoveFinished(RecyclerView.ViewHolder item) {
        item.itemView.setTranslationZ(0);
    }
}
