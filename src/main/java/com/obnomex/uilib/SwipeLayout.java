package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

/**
 * Row whose last child, the content, can be dragged sideways to show the children behind it. A
 * side child with right gravity is shown by dragging left, any other one by dragging right. A side
 * view narrower than the row stops the content at its width, unless it is dragged past half the
 * rest of the row, which slides the content fully out.
 */
public class SwipeLayout extends FrameLayout {
    ViewDragHelper dragHelper;
    View contentView;
    View leftView;
    View rightView;
    int leftSnapOffset = -1; // -1: no partial snap
    int rightSnapOffset = -1;
    int leftSnapThreshold;
    int rightSnapThreshold;
    Marker listener;
    boolean swiped;
    private int contentLayoutLeft;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1f, new SwipeDragCallback(this));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int count = getChildCount();
        if (count == 0) return;
        contentView = getChildAt(count - 1);
        for (int i = 0; i < count - 1; i++) {
            View child = getChildAt(i);
            int gravity = Gravity.getAbsoluteGravity(((LayoutParams) child.getLayoutParams()).gravity, getLayoutDirection());
            if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
                rightView = child;
            } else {
                leftView = child;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A relayout keeps the content where it was dragged to.
        int shift = contentView == null ? 0 : contentView.getLeft() - contentLayoutLeft;
        super.onLayout(changed, left, top, right, bottom);
        if (contentView == null) return;
        contentLayoutLeft = contentView.getLeft();
        contentView.offsetLeftAndRight(shift);

        int width = getWidth();
        if (leftView != null && leftView.getWidth() < width) {
            leftSnapOffset = leftView.getWidth();
            leftSnapThreshold = leftSnapOffset + (width - leftSnapOffset) / 2;
        } else {
            leftSnapOffset = -1;
        }
        if (rightView != null && rightView.getWidth() < width) {
            rightSnapOffset = rightView.getWidth();
            rightSnapThreshold = rightSnapOffset + (width - rightSnapOffset) / 2;
        } else {
            rightSnapOffset = -1;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        dragHelper.processTouchEvent(ev);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }
}
