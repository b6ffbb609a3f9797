/*
 * ViewDragHelper callback for a layout whose content view slides sideways to reveal optional left
 * and right views. It stops the content from moving toward a side that has no view. On release it
 * snaps the content to closed, a partial snap offset or fully open. While the content moves, it
 * updates the swiped flag and which side view is visible, all through SwipeLayout fields.
 */
package com.obnomex.uilib;

import android.view.View;

public final class SwipeDragCallback extends androidx.customview.widget.ViewDragHelper.Callback {
    final SwipeLayout swipeLayout;

    public SwipeDragCallback(SwipeLayout layout) {
        swipeLayout = layout;
    }

    // clamps the horizontal drag position
    @Override
    public final int clampViewPositionHorizontal(View child, int left, int dx) {
        // A drag to the right is pinned at 0 when there is no left view, and any position at or
        // left of 0 is pinned when there is no right view. Example: with no left view, content at
        // 0 and dx 12 give left 12, which returns 0.
        int retval = child.getLeft() + dx;
        if (dx > 0 && swipeLayout.leftView == null && left >= 0) {
            retval = 0;
        } else if (swipeLayout.rightView == null && left <= 0) {
            retval = 0;
        }
        return retval;
    }

    // settles the released view at a snap position
    @Override
    public final void onViewReleased(View releasedChild, float xvel, float yvel) {
        final int left = releasedChild.getLeft();

        // With a snap offset of 200 and a threshold of 400, a release at 90 settles closed, one at
        // 150 settles at 200, and one past 400 opens fully.
        if (swipeLayout.leftView != null && left > 0) {
            if (swipeLayout.leftSnapOffset != -1) {
                if (left > swipeLayout.leftSnapThreshold) {
                    swipeLayout.dragHelper.settleCapturedViewAt(releasedChild.getWidth(), 0);
                } else {
                    swipeLayout.dragHelper.settleCapturedViewAt(left <= swipeLayout.leftSnapOffset / 2 ? 0 : swipeLayout.leftSnapOffset, 0);
                }
            } else {
                swipeLayout.dragHelper.settleCapturedViewAt(left > releasedChild.getWidth() / 2 ? releasedChild.getWidth() : 0, 0);
            }
        } else if (swipeLayout.rightView != null && releasedChild.getLeft() < 0) {
            if (swipeLayout.rightSnapOffset != -1) {
                if (left < -swipeLayout.rightSnapThreshold) {
                    swipeLayout.dragHelper.settleCapturedViewAt(-releasedChild.getWidth(), 0);
                } else {
                    swipeLayout.dragHelper.settleCapturedViewAt(left > -(swipeLayout.rightSnapOffset / 2) ? 0 : -swipeLayout.rightSnapOffset, 0);
                }
            } else {
                swipeLayout.dragHelper.settleCapturedViewAt(left <= -(releasedChild.getWidth() / 2) ? -releasedChild.getWidth() : 0, 0);
            }
        }
        swipeLayout.invalidate();
    }

    // updates swipe state and the visibility of the side views
    @Override
    public final void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
        if (swipeLayout.listener != null) {
            if (left == -changedView.getWidth() || left == changedView.getWidth()) {
                changedView.getWidth();
            }
        }
        // Swiped means more than 50 pixels from rest in either direction. At exactly 0 the right
        // view is visible and the left view is hidden.
        swipeLayout.swiped = Math.abs(left) > 50;
        if (swipeLayout.rightView != null) {
            swipeLayout.rightView.setVisibility(left > 0 ? View.INVISIBLE : View.VISIBLE);
        }
        if (swipeLayout.leftView != null) {
            swipeLayout.leftView.setVisibility(left > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    // only the content view can be dragged
    @Override
    public final boolean tryCaptureView(View child, int pointerId) {
        return child == swipeLayout.contentView;
    }
}
