package com.talderix.hijrahapp.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Lays the content out below the app bar, like AppBarLayout.ScrollingViewBehavior. With dynamic
 * elevation on, the app bar lies flat until the content scrolls under it; off, it always keeps
 * its shadow.
 */
public class CustomScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {
    private boolean dynamicElevation = false;
    private AppBarLayout appBar;

    public CustomScrollingViewBehavior() {
        super();
    }

    public CustomScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDynamicElevation(boolean enabled) {
        dynamicElevation = enabled;
        applyElevation();
    }

    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        if (dependency instanceof AppBarLayout && appBar != dependency) {
            appBar = (AppBarLayout) dependency;
            applyElevation();
        }
        return super.onDependentViewChanged(parent, child, dependency);
    }

    private void applyElevation() {
        if (appBar == null) return;
        appBar.setLiftOnScroll(dynamicElevation);
        appBar.refreshDrawableState();
    }
}
