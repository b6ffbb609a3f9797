/*
 * Extends the AppBarLayout behavior so that a fling-driven nested scroll is stopped once the app
 * bar can move no further in that direction. Both scroll callbacks run the base handling first, so
 * the bar's offset is already updated when the edge check reads it.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {
    public FixAppBarLayoutBehavior() {
    }

    public FixAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Stops a non-touch (fling) nested scroll once the app bar reaches either edge.
    private void stopFlingAtEdge(int dyUnconsumed, AppBarLayout appBarLayout, View target, int type) {
        // Type 1 is the non-touch type used for fling nested scrolls; touch scrolls pass through
        // unchanged.
        if (type == 1) {
            int offset = getTopAndBottomOffset();
            // Offset 0 is fully expanded and -totalScrollRange fully collapsed; e.g. with a range
            // of 200, a positive dy at offset -200 has nowhere to go, so the fling ends.
            if ((dyUnconsumed < 0 && offset == 0)
                    || (dyUnconsumed > 0 && offset == -appBarLayout.getTotalScrollRange())) {
                androidx.core.view.ViewCompat.stopNestedScroll(target, 1);
            }
        }
    }
    @Override
    public final void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        stopFlingAtEdge(dyUnconsumed, child, target, type);
    }
    @Override
    public final void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        stopFlingAtEdge(dy, child, target, type);
    }

}
