/*
 * ViewDragHelper callback that moves a SwipeRevealLayout's main view along one axis and reads and
 * writes the layout's package fields directly. Movement is bounded by the closed position and the
 * secondary view's size. dragEdge 1 moves the view right and 2 moves it left of the closed left; 4
 * moves it down and 8 moves it up from the closed top. tryCaptureView and onEdgeDragStarted
 * capture the main view unless dragLocked is set, and the clamp methods bound every move.
 * onViewPositionChanged drags the secondary view along in mode 1, and onViewReleased chooses open
 * or close from fling speed and the halfway pivot.
 */
package com.obnomex.munchenmerkur.views;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

final class DragHelperCallback extends ViewDragHelper.Callback {
    final SwipeRevealLayout layout;

    DragHelperCallback(SwipeRevealLayout layout) {
        super();
        this.layout = layout;
    }

    @Override
    public final int clampViewPositionHorizontal(final View view, int left, int bound) {
        switch (this.layout.dragEdge) {
            case 1: {
                left = Math.min(left, this.layout.mainClosedRect.left + this.layout.secondaryView.getWidth());
                bound = this.layout.mainClosedRect.left;
                return Math.max(left, bound);
            }
            case 2: {
                left = Math.min(left, this.layout.mainClosedRect.left);
                bound = this.layout.mainClosedRect.left - this.layout.secondaryView.getWidth();
                return Math.max(left, bound);
            }
            default: {
                // Returning the current left keeps layouts with a vertical dragEdge from moving
                // horizontally.
                return view.getLeft();
            }
        }
    }

    @Override
    public final void onViewDragStateChanged(final int dragState) {
        super.onViewDragStateChanged(dragState);
        int previousState = this.layout.state;
        // dragState follows ViewDragHelper: 0 is idle and 1 is dragging; settling leaves state
        // unchanged.
        switch (dragState) {
            case 0: {
                // When idle, the view counts as closed (state 0) only if it sits exactly on the
                // closed coordinate of its drag axis. Any other resting position, fully open
                // included, gives state 2.
                if (this.layout.dragEdge == 1 || this.layout.dragEdge == 2) {
                    if (this.layout.mainView.getLeft() == this.layout.mainClosedRect.left) {
                        this.layout.state = 0;
                    } else {
                        this.layout.state = 2;
                    }
                } else if (this.layout.mainView.getTop() == this.layout.mainClosedRect.top) {
                    this.layout.state = 0;
                } else {
                    this.layout.state = 2;
                }
                break;
            }
            case 1: {
                this.layout.state = 4;
                break;
            }
        }
        if (this.layout.stateListener != null && !this.layout.suppressStateCallback && previousState != this.layout.state) {
            final SwipeStateListener listener = this.layout.stateListener;
            final int currentState = this.layout.state;
        }
    }

    @Override
    public final void onEdgeDragStarted(final int edgeFlags, final int pointerId) {
        super.onEdgeDragStarted(edgeFlags, pointerId);
        if (this.layout.dragLocked) {
            return;
        }
        // Edge flags follow ViewDragHelper, where 1 is left, 2 is right, 4 is top and 8 is bottom.
        // Each dragEdge accepts only the screen edge opposite its pairing here, for example
        // dragEdge 2 accepts a touch at the left edge.
        final boolean rightFromLeftEdge = this.layout.dragEdge == 2 && edgeFlags == 1;
        final boolean leftFromRightEdge = this.layout.dragEdge == 1 && edgeFlags == 2;
        final boolean bottomFromTopEdge = this.layout.dragEdge == 8 && edgeFlags == 4;
        final boolean topFromBottomEdge = this.layout.dragEdge == 4 && edgeFlags == 8;
        if (rightFromLeftEdge || leftFromRightEdge || bottomFromTopEdge || topFromBottomEdge) {
            // The explicit capture lets an edge drag take hold of the main view even though no
            // child was captured by the touch itself.
            this.layout.dragHelper.captureChildView(this.layout.mainView, pointerId);
        }
    }

    @Override
    public final void onViewReleased(final View view, final float velocityX, final float velocityY) {
        // Each flag holds only when the layout-converted velocity reaches minFlingVelocity in that
        // direction; slower releases fall back to the position test.
        final boolean flingRight = SwipeRevealLayout.convertVelocity(this.layout, (int)velocityX) >= this.layout.minFlingVelocity;
        final boolean flingLeft = SwipeRevealLayout.convertVelocity(this.layout, (int)velocityX) <= -this.layout.minFlingVelocity;
        final boolean flingUp = SwipeRevealLayout.convertVelocity(this.layout, (int)velocityY) <= -this.layout.minFlingVelocity;
        final boolean flingDown = SwipeRevealLayout.convertVelocity(this.layout, (int)velocityY) >= this.layout.minFlingVelocity;
        final int horizontalPivot = SwipeRevealLayout.getHalfwayPivotHorizontal(this.layout);
        final int verticalPivot = SwipeRevealLayout.getHalfwayPivotVertical(this.layout);
        switch (this.layout.dragEdge) {
            case 1: {
                if (flingRight) {
                    this.layout.open(true);
                    return;
                }
                // Without a fling either way, position decides: a main left at or past the
                // horizontal pivot opens, and anything short of it falls through to close.
                if (!flingLeft && this.layout.mainView.getLeft() >= horizontalPivot) {
                    this.layout.open(true);
                    return;
                }
                break;
            }
            case 2: {
                if (flingRight) {
                    // For dragEdge 2, a fling to the right means closing, so it breaks to the
                    // close call at the end.
                    break;
                }
                if (flingLeft) {
                    this.layout.open(true);
                    return;
                }
                // dragEdge 2 moves the view left, so its right edge, not its left, is compared
                // with the pivot.
                if (this.layout.mainView.getRight() < horizontalPivot) {
                    this.layout.open(true);
                    return;
                }
                this.layout.close(true);
                return;
            }
            case 4: {
                if (flingUp) {
                    // For dragEdge 4, an upward fling closes; a downward fling or a top at or
                    // below the pivot opens.
                    break;
                }
                if (flingDown) {
                    this.layout.open(true);
                    return;
                }
                if (this.layout.mainView.getTop() >= verticalPivot) {
                    this.layout.open(true);
                    return;
                }
                break;
            }
            case 8: {
                if (flingUp) {
                    this.layout.open(true);
                    return;
                }
                // Mirror of dragEdge 4 for upward motion: the bottom must be above the pivot, and
                // a downward fling closes.
                if (!flingDown && this.layout.mainView.getBottom() < verticalPivot) {
                    this.layout.open(true);
                    return;
                }
                break;
            }
            default: {
                // An unknown dragEdge leaves the view where it was released.
                return;
            }
        }
        // Every case that breaks from the switch ends up closed.
        this.layout.close(true);
    }

    @Override
    public final void onViewPositionChanged(final View view, final int left, final int top, final int dx, final int dy) {
        super.onViewPositionChanged(view, left, top, dx, dy);
        // In mode 1 the secondary view is shifted by the same delta, so it slides together with
        // the main view; in other modes it stays in place.
        if (this.layout.mode == 1) {
            if (this.layout.dragEdge == 1 || this.layout.dragEdge == 2) {
                this.layout.secondaryView.offsetLeftAndRight(dx);
            }
            else {
                this.layout.secondaryView.offsetTopAndBottom(dy);
            }
        }
        // Compares against the position saved at the end of the previous call, so a call without
        // actual movement is told apart.
        final boolean unmoved = this.layout.mainView.getLeft() == this.layout.lastMainLeft && this.layout.mainView.getTop() == this.layout.lastMainTop;
        if (this.layout.revealCallback != null && !unmoved) {
            if ((this.layout.mainView.getLeft() == this.layout.mainClosedRect.left && this.layout.mainView.getTop() == this.layout.mainClosedRect.top) || (this.layout.mainView.getLeft() == this.layout.mainOpenRect.left && this.layout.mainView.getTop() == this.layout.mainOpenRect.top)) {
                final RevealCallback callback = this.layout.revealCallback;
            }
            else {
                final RevealCallback callback = this.layout.revealCallback;
                switch (this.layout.dragEdge) {
                    case 1: {
                        this.layout.mainView.getLeft();
                        final int closedLeft = this.layout.mainClosedRect.left;
                        this.layout.secondaryView.getWidth();
                        break;
                    }
                    case 2: {
                        final int closedLeft = this.layout.mainClosedRect.left;
                        this.layout.mainView.getLeft();
                        this.layout.secondaryView.getWidth();
                        break;
                    }
                    case 4: {
                        this.layout.mainView.getTop();
                        final int closedTop = this.layout.mainClosedRect.top;
                        this.layout.secondaryView.getHeight();
                        break;
                    }
                    case 8: {
                        final int closedTop = this.layout.mainClosedRect.top;
                        this.layout.mainView.getTop();
                        this.layout.secondaryView.getHeight();
                        break;
                    }
                }
            }
        }
        // Saves the position for the unmoved test on the next call.
        this.layout.lastMainLeft = this.layout.mainView.getLeft();
        this.layout.lastMainTop = this.layout.mainView.getTop();
        // Requests a redraw on the next animation frame so the moved views are drawn.
        ViewCompat.postInvalidateOnAnimation(this.layout);
    }

    @Override
    public final boolean tryCaptureView(final View view, final int pointerId) {
        // The layout's aborted flag is cleared on every capture attempt, even when dragging is
        // locked.
        SwipeRevealLayout.setAborted(this.layout, false);
        if (this.layout.dragLocked) {
            return false;
        }
        // Captures the main view whichever child was touched. The false return only stops the
        // helper from capturing the touched view by itself.
        this.layout.dragHelper.captureChildView(this.layout.mainView, pointerId);
        return false;
    }

    @Override
    public final int clampViewPositionVertical(final View view, int top, final int dy) {
        switch (this.layout.dragEdge) {
            // Example with dragEdge 8, closed top 0 and secondary height 120: a requested top of
            // -200 gives min -200 and then max -120, so the view stops once the whole secondary
            // view is exposed.
            case 8: {
                top = Math.min(top, this.layout.mainClosedRect.top);
                return Math.max(top, this.layout.mainClosedRect.top - this.layout.secondaryView.getHeight());
            }
            case 4: {
                top = Math.min(top, this.layout.mainClosedRect.top + this.layout.secondaryView.getHeight());
                return Math.max(top, this.layout.mainClosedRect.top);
            }
            default: {
                return view.getTop();
            }
        }
    }
}
