package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public final class HBSpecHorizontalPager extends HorizontalPager {
    public HBSpecHorizontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the scroll offset in pixels of the page at the given index,
     * including the padding before the first view.
     *
     * @param index The index of the page.
     *              Index 0 corresponds to the first view.
     * @return The offset in pixels of the page referred to by index.
     */
    private int getPageOffset(int index) {
        int offset = getCenterPadding();
        // The loop starts at child 1, so page 0 is the padding alone and child 0's width is never
        // added. Indexes past the last child stop at the last one.
        for (int childIndex = 1; (childIndex <= index) && (childIndex < getChildCount()); childIndex++) {
            offset += getChildAt(childIndex).getMeasuredWidth();
        }
        return offset;
    }

    private int getCenterPadding() {
        if (getChildCount() <= 0) {
            return 0;
        }
        // The first child's width is subtracted from the view width: a 1080 wide view with an 800
        // wide first child gives 280. With no children this is zero.
        return getMeasuredWidth() - getChildAt(0).getMeasuredWidth();
    }

    private int getChildrenWidth(int childIndex) {
        int width = 0;
        for (int index = 1; index <= childIndex && index < getChildCount(); index++) {
            width += getChildAt(index).getMeasuredWidth();
        }
        return width;
    }

    /**
     * Snap to nearest page.
     */
    @Override
    protected final void snapToPage() {
        // get the valid layout page
        int scrollX = getScrollX();

        int desiredPage = currentPage;

        int delta = scrollX - getChildrenWidth(currentPage);
        final int width = getWidth();

        // A drag must pass a quarter of the view width to change page. It never moves more than
        // one page or past either end: with width 1000, delta -300 goes back one page and delta
        // -200 stays.
        if (delta < 0 && currentPage != 0 && width / 4 < -delta)
            desiredPage--;
        else if (delta > 0 && currentPage + 1 != getChildCount() && width / 4 < delta)
            desiredPage++;

        scrollToPage(desiredPage);
    }

    /**
     * Set the scroller to smoothly scroll to the given view.
     *
     * @param whichChild The view to scroll to.
     * @param duration Unused; the duration follows the scroll distance.
     */
    @Override
    protected final void smoothScrollToPage(int whichChild, int duration) {
        nextPage = Math.max(0, Math.min(whichChild, getChildCount() - 1));

        int delta = getChildrenWidth(nextPage) - getScrollX();
        // Duration scales with distance, so the duration argument is ignored. A full view width
        // takes 500 ms and half a width takes 250 ms.
        scroller.startScroll(getScrollX(), 0, delta, 0, (int) ((float) Math.abs(delta) / getWidth() * 500.0F));
        invalidate();
    }

    @Override
    public final void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();  // This is OK because we are inside computeScroll().
        } else if (nextPage != -1) {
            // currentPage changes only once the scroller has finished. nextPage -1 means no target
            // is pending.
            currentPage = Math.max(0, Math.min(nextPage, getChildCount() - 1));
            nextPage = -1;
            }
        }

    /**
     * Layout children
     *
     * @param changed Did the size of the view change?
     * @param left The new left position.
     * @param top The new top position.
     * @param right The new right position.
     * @param bottom The new bottom position.
     */
    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (isInEditMode())
            return;

        // Get padding on the left of the first item.
        int startOffset = getCenterPadding();

        int childCount = getChildCount();
        for (int index = 0; index < childCount; index++) {
            View v = getChildAt(index);
            if (v.getVisibility() != View.GONE)
            {
                startOffset += v.getMeasuredWidth();
                // Children are placed edge to edge after the padding, aligned to the top. GONE
                // children take no space.
                v.layout(startOffset - v.getMeasuredWidth(), 0, startOffset, v.getMeasuredHeight());
            }
        }
    }

    /*
     * Measure any children, constraining them to be at most as wide as this view.
     */
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isInEditMode()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Both dimensions must be EXACTLY, otherwise measuring throws.
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException(
                    "ViewSwitcher can only be used in EXACTLY mode.");
        }

        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException(
                    "ViewSwitcher can only be used in EXACTLY mode.");
        }
        setMeasuredDimension(width, height);

        int childCount = getChildCount();
        // Allow the children to be at most as wide as this view
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);

        for (int i = 0; i < childCount; ++i) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }

        // On the first layout, the start index needs to be reset.
        if (firstLayout) {
            // Start at the current page
            int scrollX = getChildrenWidth(currentPage);
            scrollTo(scrollX, 0);
            // A zero-distance scroll only moves the scroller to the start position, so later
            // scrolls begin from there.
            scroller.startScroll(scrollX, 0, 0, 0);
        }
        else {
            // This Code is for handling orientation change only, not for user interaction
            if (width != lastSeenLayoutWidth) {
                WindowManager w = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE));
                Display d = w.getDefaultDisplay();
                @SuppressWarnings( { "CallToDeprecatedMethod", "deprecation" })
                int dWidth = d.getWidth();
                nextPage = Math.max(0, Math.min(getCurrentPage(), getChildCount() - 1));

                int newX = getChildrenWidth(nextPage) - getScrollX();
                // A zero duration jumps straight to the page start without animation.
                scroller.startScroll(getScrollX(), 0, newX, 0, 0); // no animation
                }
            }
        lastSeenLayoutWidth = width;
    }
}
