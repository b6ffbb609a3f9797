/*
 * Gesture listener that marks SwipeRevealLayout as scrolling and decides during a scroll whether
 * the parent may still intercept touches. onDown resets both flags for each new gesture. onScroll
 * lets the parent intercept while the layout is closer than minDistanceForDisallow to its closest
 * edge. After that it latches interceptDisallowed, so the parent stays blocked until the next down
 * event.
 */
package com.obnomex.munchenmerkur.views;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    final SwipeRevealLayout layout;
    boolean interceptDisallowed = false;

    SwipeGestureListener(SwipeRevealLayout layout) {
        super();
        this.layout = layout;
    }

    @Override
    public final boolean onDown(MotionEvent motionEvent) {
        this.layout.isScrolling = false;
        this.interceptDisallowed = false;
        // Returning true from onDown is what makes GestureDetector go on to report scrolls and
        // flings for this gesture.
        return true;
    }

    @Override
    public final boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, final float velocityX,
                                 final float velocityY) {
        this.layout.isScrolling = true;
        return false;
    }

    @Override
    public final boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, final float distanceX,
                                  final float distanceY) {
        this.layout.isScrolling = true;
        if (this.layout.getParent() != null) {
            boolean disallow = true;
            if (!this.interceptDisallowed) {
                // the parent may intercept again until the view was dragged far enough
                if (SwipeRevealLayout.distanceToClosestEdge(this.layout) < this.layout.minDistanceForDisallow) {
                    disallow = false;
                }
                if (disallow) {
                    this.interceptDisallowed = true;
                }
            }
            // Called on every scroll step, so the parent gets the latest decision each time.
            this.layout.getParent().requestDisallowInterceptTouchEvent(disallow);
        }
        // Returning false leaves the scroll events unconsumed for other handling.
        return false;
    }
}
