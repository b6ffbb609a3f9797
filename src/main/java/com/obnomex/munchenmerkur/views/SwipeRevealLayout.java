/*
 * Measures to the larger of its two children. In onLayout it computes closed and open rectangles
 * for both children from the drag edge and mode, then places them according to the current state.
 * open and close either snap the views to those rectangles or start a ViewDragHelper slide, which
 * computeScroll advances frame by frame. Touches pass through the drag helper and a gesture
 * detector. The layout takes the gesture over once a drag or a slide is under way. The main view
 * is the later child, so it draws over the secondary one.
 */
package com.obnomex.munchenmerkur.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * Layout of two children: the first is the secondary view that is revealed, the second the main
 * view that is dragged away from the drag edge. Drag edges are the ViewDragHelper edges (1 left,
 * 2 right, 4 top, 8 bottom). In mode 0 the secondary view stays under the main view, in mode 1 it
 * moves along beside it. States: 0 closed, 1 closing, 2 open, 3 opening, 4 dragging.
 */
public class SwipeRevealLayout extends ViewGroup {
    View mainView;
    View secondaryView;

    /**
     * All four are recomputed on every layout pass and stay empty until the first one.
     */
    final Rect mainClosedRect = new Rect();
    final Rect mainOpenRect = new Rect();
    final Rect secondaryClosedRect = new Rect();
    final Rect secondaryOpenRect = new Rect();

    int dragEdge = ViewDragHelper.EDGE_LEFT;
    int mode = 0;
    int state = 0;
    /**
     * In dp per second, compared with convertVelocity.
     */
    int minFlingVelocity = 300;
    /**
     * In pixels; nearer to the closed or open position the parent may still take the gesture.
     */
    int minDistanceForDisallow;
    int lastMainLeft = 0;
    int lastMainTop = 0;

    boolean isScrolling = false;
    boolean dragLocked = false;
    boolean suppressStateCallback = false;
    /**
     * Set on detach so that computeScroll stops settling; move clears it again.
     */
    private boolean aborted = false;

    RevealCallback revealCallback;
    SwipeStateListener stateListener;

    final ViewDragHelper dragHelper;
    private final GestureDetectorCompat gestureDetector;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sensitivity 1.0 keeps the helper's normal touch slop, and edge tracking is on for all
        // four edges.
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragHelperCallback(this));
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_ALL);
        gestureDetector = new GestureDetectorCompat(context, new SwipeGestureListener(this));
        minDistanceForDisallow = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Converts a velocity in pixels per second to dp per second.
     */
    static int convertVelocity(SwipeRevealLayout layout, int velocity) {
        // Truncates the result: 600 px/s at density 2.0 gives 300, exactly minFlingVelocity.
        return (int) (velocity / layout.getResources().getDisplayMetrics().density);
    }

    /**
     * Distance of the main view to the nearer of its closed and open positions.
     */
    static int distanceToClosestEdge(SwipeRevealLayout layout) {
        // Left and right edges compare left positions. With the closed position at 0, the open one
        // at 200 and the main view at 150, the result is min(150, 50) = 50.
        if (layout.dragEdge == ViewDragHelper.EDGE_LEFT || layout.dragEdge == ViewDragHelper.EDGE_RIGHT) {
            final int left = layout.mainView.getLeft();
            return Math.min(Math.abs(left - layout.mainClosedRect.left), Math.abs(left - layout.mainOpenRect.left));
        }
        final int top = layout.mainView.getTop();
        return Math.min(Math.abs(top - layout.mainClosedRect.top), Math.abs(top - layout.mainOpenRect.top));
    }

    static int getHalfwayPivotHorizontal(SwipeRevealLayout layout) {
        if (layout.dragEdge == ViewDragHelper.EDGE_LEFT) {
            // This is the point halfway along the reveal. For the left edge, a closed left of 0
            // and a 200 px wide secondary view give 100. For any other edge, a closed right of
            // 1080 gives 980.
            return layout.mainClosedRect.left + layout.secondaryView.getWidth() / 2;
        }
        return layout.mainClosedRect.right - layout.secondaryView.getWidth() / 2;
    }

    static int getHalfwayPivotVertical(SwipeRevealLayout layout) {
        // Works the same way for top and bottom, using the secondary view's height; any edge other
        // than top is treated as bottom.
        if (layout.dragEdge == ViewDragHelper.EDGE_TOP) {
            return layout.mainClosedRect.top + layout.secondaryView.getHeight() / 2;
        }
        return layout.mainClosedRect.bottom - layout.secondaryView.getHeight() / 2;
    }

    static void setAborted(SwipeRevealLayout layout, boolean aborted) {
        layout.aborted = aborted;
    }

    public void open(boolean animate) {
        move(mainOpenRect, secondaryOpenRect, animate, 3, 2);
    }

    public void close(boolean animate) {
        move(mainClosedRect, secondaryClosedRect, animate, 1, 0);
    }

    private void move(Rect main, Rect secondary, boolean animate, int movingState, int restState) {
        aborted = false;
        // smoothSlideViewTo returns false when the main view already sits at the target; in that
        // case the views are placed directly.
        if (animate && dragHelper.smoothSlideViewTo(mainView, main.left, main.top)) {
            state = movingState;
        } else {
            dragHelper.abort();
            mainView.layout(main.left, main.top, main.right, main.bottom);
            secondaryView.layout(secondary.left, secondary.top, secondary.right, secondary.bottom);
            // Only the direct path reaches the resting state here; an animated move leaves state
            // at the moving value.
            state = restState;
        }
        // The invalidation leads to computeScroll, which drives the slide.
        ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child order is fixed: the first child in the layout file is the secondary view and the
        // second is the main view, so the layout needs at least two children.
        secondaryView = getChildAt(0);
        mainView = getChildAt(1);
    }

    @Override
    protected void onDetachedFromWindow() {
        // a recycled row must not go on settling
        dragHelper.abort();
        aborted = true;
        super.onDetachedFromWindow();
    }

    @Override
    public void computeScroll() {
        // continueSettling moves the view one step and returns true while the slide is still
        // running, so each frame asks for the next one.
        if (!aborted && dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (dragLocked) {
            // While drag is locked, touches are left to the children as in a plain ViewGroup.
            return super.onInterceptTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // a tap stays with the children, a drag or a running slide is taken over
        return isScrolling || dragHelper.getViewDragState() == ViewDragHelper.STATE_SETTLING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // The wanted size is the largest child plus padding: children 300 and 500 wide with 10
            // px padding on each side ask for 520.
            width = Math.max(width, child.getMeasuredWidth());
            height = Math.max(height, child.getMeasuredHeight());
        }
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));

        // children that match the parent get its final size
        final int innerWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        final int innerHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final LayoutParams params = child.getLayoutParams();
            // This second pass is needed because the first pass measured against the parent's
            // spec, not against its final size.
            if (params.width == LayoutParams.MATCH_PARENT || params.height == LayoutParams.MATCH_PARENT) {
                child.measure(MeasureSpec.makeMeasureSpec(params.width == LayoutParams.MATCH_PARENT ? innerWidth : child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(params.height == LayoutParams.MATCH_PARENT ? innerHeight : child.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int left = getPaddingLeft();
        final int top = getPaddingTop();
        final int right = r - l - getPaddingRight();
        final int bottom = b - t - getPaddingBottom();
        final int sw = secondaryView.getMeasuredWidth();
        final int sh = secondaryView.getMeasuredHeight();
        // The main view's closed rectangle sits at the top-left corner of the padded area.
        mainClosedRect.set(left, top, left + mainView.getMeasuredWidth(), top + mainView.getMeasuredHeight());

        // the secondary view sits at the drag edge, in mode 1 just outside of it
        int dx = 0;
        int dy = 0;
        switch (dragEdge) {
            case ViewDragHelper.EDGE_RIGHT:
                secondaryClosedRect.set(right - sw, top, right, top + sh);
                dx = -sw;
                break;
            case ViewDragHelper.EDGE_TOP:
                secondaryClosedRect.set(left, top, left + secondaryView.getMeasuredWidth(), top + sh);
                dy = sh;
                break;
            case ViewDragHelper.EDGE_BOTTOM:
                secondaryClosedRect.set(left, bottom - sh, left + secondaryView.getMeasuredWidth(), bottom);
                dy = -sh;
                break;
            default:
                // Example for the left edge with padding 0 and a secondary view 200 wide: the
                // secondary view is closed at 0..200 and dx is 200, so the main view opens at 200.
                secondaryClosedRect.set(left, top, left + sw, top + sh);
                dx = sw;
                break;
        }
        mainOpenRect.set(mainClosedRect);
        mainOpenRect.offset(dx, dy);
        secondaryOpenRect.set(secondaryClosedRect);
        if (mode == 1) {
            // Mode 1 moves the closed secondary view out past the edge, to -200..0 in that
            // example, so it slides in together with the main view. In mode 0 its open and closed
            // rectangles are the same.
            secondaryClosedRect.offset(-dx, -dy);
        }

        // Only the open and opening states lay out open; closed, closing and dragging all lay out
        // closed.
        final boolean open = state == 2 || state == 3;
        final Rect main = open ? mainOpenRect : mainClosedRect;
        final Rect secondary = open ? secondaryOpenRect : secondaryClosedRect;
        secondaryView.layout(secondary.left, secondary.top, secondary.right, secondary.bottom);
        mainView.layout(main.left, main.top, main.right, main.bottom);
        lastMainLeft = mainView.getLeft();
        lastMainTop = mainView.getTop();
    }
}
