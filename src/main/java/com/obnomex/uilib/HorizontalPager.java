package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pager that scrolls its children horizontally with the finger. On release a fast fling moves one
 * page on, anything else is left to snapToPage. Subclasses lay out the pages and know where each
 * one starts.
 */
public abstract class HorizontalPager extends ViewGroup {
    private static final int SNAP_VELOCITY = 1000; // px per second
    private static final int SNAP_DURATION = 500;

    protected Scroller scroller;
    protected int currentPage = 0;
    protected int nextPage = -1; // -1 while no page change is pending
    protected int lastSeenLayoutWidth = -1;
    protected boolean firstLayout = true; // cleared once the pager has got its size

    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private boolean dragging = false;
    private float lastMotionX;

    public HorizontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void scrollToPage(int page) {
        smoothScrollToPage(page, SNAP_DURATION);
    }

    /**
     * Moves to the nearest page after a drag.
     */
    protected abstract void snapToPage();

    protected abstract void smoothScrollToPage(int whichChild, int duration);

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        firstLayout = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastMotionX = ev.getX();
                // A touch on a pager still moving catches it at once.
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - lastMotionX) > touchSlop) {
                    dragging = true;
                    lastMotionX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        final float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaX = (int) (lastMotionX - x);
                lastMotionX = x;
                // The scroll stays between the first page and the right edge of the last child.
                int maxX = getChildCount() > 0 ? Math.max(0, getChildAt(getChildCount() - 1).getRight() - getWidth()) : 0;
                int newX = Math.max(0, Math.min(getScrollX() + deltaX, maxX));
                scrollBy(newX - getScrollX(), 0);
                break;
            case MotionEvent.ACTION_UP:
                velocityTracker.computeCurrentVelocity(1000);
                int velocityX = (int) velocityTracker.getXVelocity();
                if (velocityX > SNAP_VELOCITY && currentPage > 0) {
                    smoothScrollToPage(currentPage - 1, SNAP_DURATION);
                } else if (velocityX < -SNAP_VELOCITY && currentPage < getChildCount() - 1) {
                    smoothScrollToPage(currentPage + 1, SNAP_DURATION);
                } else {
                    snapToPage();
                }
                releaseVelocityTracker();
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                snapToPage();
                releaseVelocityTracker();
                dragging = false;
                break;
        }
        return true;
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
