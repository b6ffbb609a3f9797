/*
 * Shows adapter items in a horizontally scrolling row that creates views only for the visible
 * range and recycles those scrolled off either edge into a queue reused by adapter.getView. Touch
 * events go through a gesture detector, and fling() drives a Scroller. Each layoutChildren pass
 * reads the scroller and clamps the target to [0, maxScrollX]. It shifts the children by the
 * change since the last pass, fills gaps from the adapter, and keeps going while the scroller
 * runs. Because item widths vary, the scroll range is estimated from the average measured width,
 * and a pending reset or scrollToPosition is applied in the next onLayout.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

public class HorizontalListView extends AdapterView {
	protected int scrollOffset; // The scroll position applied at the last layout pass, in px.
	protected int scrollPosition; // The target scroll position, in px
	protected Scroller scroller;
	public boolean enabled = true;
	// The index of the leftmost displayed item
	int leftIndex = -1;
	// The index of the rightmost displayed item
	private int rightIndex = 0;
	// The maximum scroll pos, in pixels
	private int maxScrollX = Integer.MAX_VALUE;
	// The offset from the left edge of the current set of displayed items
	private int leftEdgeOffset = 0;
	// The recycler
	private Queue<View> recycler = new LinkedList<>();
	// The adapter owning the data for this view
	protected ListAdapter adapter;
	// set when the data changed and the view must be reset on the next layout.
	boolean needsReset = false;
	// used to know if the listview is scrolling
	boolean isScrolling = false;
	// position pending from scrollToPosition()
	private int pendingSelection = -1;
	// position of selected view
	private int selectedPosition = -1;
	private boolean scrollBarsAwakened = false;
	private DataSetObserver dataSetObserver;
	// Gesture stuff --------------------------------------------------------
	private GestureDetector gestureDetector;
	private GestureDetector.OnGestureListener gestureListener;
	// Cached measurements ---------------------------------------------------
	// A dictionary describing the measured width of different items in the
	// adapter
	private SparseIntArray itemWidths;
	// The average width of each item in the adapter
	private float averageItemWidth;
	// Whether the layout is dirty and the max scroll measure must be re-computed
	// -------
	private boolean layoutDirty;
	// event listeners --------------
	AdapterView.OnItemSelectedListener onItemSelectedListener;
	AdapterView.OnItemClickListener onItemClickListener;
	AdapterView.OnItemLongClickListener onItemLongClickListener;

	public HorizontalListView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		dataSetObserver = new HorizontalListDataObserver(this);
		gestureListener = new HorizontalListGestureListener(this);
		resetState();
	}

	/**
	 * Records one position's measured width and, only when it changed, recomputes averageItemWidth
	 * over every recorded width and marks the layout dirty so updateMaxScroll re-estimates; e.g.
	 * widths 100 and 140 give 120.
	 */
	private void setItemWidth(int width, int key) {
		if (itemWidths.get(key, -1) != width) {
			itemWidths.put(key, width);
			float sum = 0;
			for (int i = 0; i < itemWidths.size(); i++) {
				int curKey = itemWidths.keyAt(i);
				sum += itemWidths.get(curKey);
			}
			averageItemWidth = sum / itemWidths.size();
			layoutDirty = true;
		}
	}

	/**
	 * Adds the child without requesting another layout, defaulting to wrap_content params, and
	 * measures it at once so callers can read its measured width immediately.
	 */
	private void addViewAt(View viewToAdd, int index) {
		ViewGroup.LayoutParams params = viewToAdd.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		addViewInLayout(viewToAdd, index, params, true);
		measureChild(viewToAdd, params);
	}

	/**
	 * Negative sizes (match_parent or wrap_content) become AT_MOST this view's height and an
	 * UNSPECIFIED width, so items take their natural width; fixed sizes are measured EXACTLY.
	 */
	private void measureChild(View child, ViewGroup.LayoutParams params) {
		final int childHeightSpec;
		final int ch, cw;
		ch = params.height;
		cw = params.width;
		if (ch < 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY);
		}
		final int childWidthSpec;
		if (cw < 0) {
			childWidthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.UNSPECIFIED);
		} else {
			childWidthSpec = MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY);
		}

		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * maxScrollX is reset to Integer.MAX_VALUE so clamping does nothing until a width estimate
	 * exists. The Scroller and GestureDetector are only built outside edit mode, with long press
	 * disabled, and scroll bars are awakened on the first call only.
	 */
	private synchronized void resetState() {
		leftIndex = -1;
		rightIndex = 0;
		leftEdgeOffset = 0;
		scrollOffset = 0;
		scrollPosition = 0;
		maxScrollX = Integer.MAX_VALUE;
		if (!isInEditMode()) {
			scroller = new Scroller(getContext());
			gestureDetector = new GestureDetector(getContext(), gestureListener);
			gestureDetector.setIsLongpressEnabled(false);
		}
		isScrolling = false;
		averageItemWidth = 0;
		layoutDirty = true;
		itemWidths = new SparseIntArray();
		if (!scrollBarsAwakened) {
			scrollBarsAwakened = true;
			awakenScrollBars();
		}
	}

	/**
	 * Drops every child without putting it in the recycler and requests a fresh layout;
	 * updateMaxScroll re-estimates at once because the reset left layoutDirty true.
	 */
	final synchronized void reload() {
		resetState();
		removeAllViewsInLayout();
		requestLayout();
		updateMaxScroll();
	}

	final synchronized void layoutChildren() {
		if (adapter == null) {
			awakenScrollBars();
			return;
		}
		// A running scroll or fling supplies the new target position.
		if (scroller.computeScrollOffset()) {
			scrollPosition = scroller.getCurrX();
		}
		// Clamping to either end also stops any fling that reached it.
		if (scrollPosition <= 0) {
			scrollPosition = 0;
			scroller.forceFinished(true);
		}
		if (scrollPosition >= maxScrollX) {
			scrollPosition = maxScrollX;
			scroller.forceFinished(true);
		}
		// Destroy/recycle items which have scrolled off the left side of the
		// screen
		int dx = scrollOffset - scrollPosition;
		View leftView;
		// dx is how far children move this pass: scrolling from 0 to 30 gives dx = -30. Leading
		// children whose right edge would land at or left of 0 are recycled, and their width is
		// added to leftEdgeOffset so the remaining children keep their place.
		for (leftView = getChildAt(0); leftView != null && leftView.getRight() + dx <= 0; leftView = getChildAt(0)) {
			leftEdgeOffset += leftView.getMeasuredWidth();
			recycler.offer(leftView);
			removeViewInLayout(leftView);
			leftIndex++;
		}
		// Destroy/recycle items which have scrolled off the right side of the
		// screen
		for (View rightView = getChildAt(getChildCount() - 1); rightView
				 != null && rightView.getLeft() + dx >= getWidth(); rightView = getChildAt(getChildCount() - 1)) {
			// Trailing children that would start at or past the right edge are recycled the same
			// way.
			recycler.offer(rightView);
			removeViewInLayout(rightView);
			rightIndex--;
		}
		// Kept children are remeasured because this view's own size may have changed.
		for (int i = 0; i < getChildCount(); i++) {
			View toRemeasure = getChildAt(i);
			measureChild(toRemeasure, toRemeasure.getLayoutParams());
		}
		View rightEdge = getChildAt(getChildCount() - 1);
		int rightPos = 0;
		if (rightEdge != null) {
			rightPos = rightEdge.getRight();
		}
		// Fills from the right with recycled views until the row covers the width or the adapter
		// runs out, recording each width for the average.
		while (rightPos + dx < getWidth() && rightIndex < adapter.getCount()) {
			View theView = adapter.getView(rightIndex, recycler.poll(), this);
			theView.setSelected(rightIndex == selectedPosition);
			addViewAt(theView, -1); // -1 index indicates add to end
			rightPos += theView.getMeasuredWidth();
			setItemWidth(theView.getMeasuredWidth(), rightIndex);
			rightIndex++;
		}
		View leftEdge = getChildAt(0);
		int leftPos = 0;
		if (leftEdge != null) {
			leftPos = leftEdge.getLeft();
		}
		// Fills leftwards while a gap remains before the first child; leftEdgeOffset moves left by
		// each new width so the new child sits just before the old first one.
		while (leftPos + dx > 0 && leftIndex >= 0) {
			View theView = adapter.getView(leftIndex, recycler.poll(), this);
			addViewAt(theView, 0);
			theView.setSelected(leftIndex == selectedPosition);
			leftPos -= theView.getMeasuredWidth();
			setItemWidth(theView.getMeasuredWidth(), leftIndex);
			leftIndex--;
			leftEdgeOffset -= theView.getMeasuredWidth();
		}
		updateMaxScroll();
		if (getChildCount() > 0) {
			// The shift is applied once to leftEdgeOffset, then children are laid edge to edge
			// from there, each centred vertically.
			leftEdgeOffset += dx;
			int childLeft = leftEdgeOffset;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				int childWidth = child.getMeasuredWidth();
				int childTop = (getMeasuredHeight() - child.getMeasuredHeight()) / 2;
				child.layout(childLeft, childTop, childLeft + childWidth,
						(getMeasuredHeight() + child.getMeasuredHeight()) / 2);
				childLeft += childWidth;
			}
		}
		// Storing the applied position means the next pass only moves children by the difference.
		scrollOffset = scrollPosition;
		if (!scroller.isFinished()) {
			// Another layout step is posted only while the scroller is still running.
			post(new HorizontalListLayoutRunnable(this));
		}
		awakenScrollBars();
	}

	/**
	 * Estimates the limit as average width times item count minus the view width, rounded up and
	 * floored at 0; e.g. 10 items averaging 120 px in a 500 px view give 700. It recomputes only
	 * when some item lacks a recorded width or the layout is dirty.
	 */
	private void updateMaxScroll() {
		if (getCount() != itemWidths.size() || layoutDirty) {
			int max = (int) Math.ceil(averageItemWidth * getCount() - getWidth());
			if (max < 0) {
				max = 0;
			}
			if (max != maxScrollX) {
				maxScrollX = max;
			}
			layoutDirty = false;
		}
	}

	/**
	 * Out-of-range positions are ignored; a valid one is applied after the next layout pass in
	 * onLayout.
	 */
	public final void scrollToPosition(int position) {
		if (position >= 0 && position < getCount()) {
			pendingSelection = position;
			requestLayout();
		}
	}

	/**
	 * The observer leaves the old adapter before joining the new one, so only the current adapter
	 * notifies this view.
	 */
	public final void setListAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		this.adapter = adapter;
		this.adapter.registerDataSetObserver(dataSetObserver);
		reload();
	}

	protected final boolean stopFling() {
		scroller.forceFinished(true);
		return true;
	}

	/**
	 * The velocity is negated because a leftward swipe (negative speed) must increase the scroll
	 * position; the fling is bounded to 0..maxScrollX and requestLayout lets layoutChildren read
	 * it.
	 */
	protected final boolean fling(float speedX) {
		synchronized (HorizontalListView.this) {
			scroller.fling(scrollPosition, 0, (int) -speedX, 0, 0, maxScrollX, 0, 0);
		}
		requestLayout();
		return true;
	}

	@Override
	protected int computeHorizontalScrollExtent() {
		return getWidth();
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		return scrollOffset;
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return maxScrollX + getWidth();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean handled = false;
		int action = event.getAction();
		// Captured before the detector runs, so it reflects whether the list was idle when this
		// event arrived.
		boolean wasStopped = !isScrolling && scroller.isFinished();
		handled = gestureDetector.onTouchEvent(event);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			isScrolling = false;
		}
		// Children get ACTION_CANCEL when the gesture was consumed or a scroll is under way,
		// except for a DOWN on an idle list, so taps still reach them.
		if ((handled || isScrolling) && (action != MotionEvent.ACTION_DOWN || !wasStopped)) {
			// Cancel the event for the child views when the gesture was consumed.
			event.setAction(MotionEvent.ACTION_CANCEL);
		}
		super.dispatchTouchEvent(event);
		// Always returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	@Override
	public Adapter getAdapter() {
		return adapter;
	}

	@Override
	public int getCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null) {
			return;
		}
		if (changed) {
			layoutDirty = true;
		}
		// A reset rebuilds all state but restores the last applied scroll position, so a data
		// change does not jump back to the start.
		if (needsReset) {
			int scrollOffset = this.scrollOffset;
			resetState();
			removeAllViewsInLayout();
			scrollPosition = scrollOffset;
			needsReset = false;
		} else {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child.isLayoutRequested() && child.getLayoutParams() != null) {
					measureChild(child, child.getLayoutParams());
				}
			}
		}
		layoutChildren();
		// Converts the position using the estimated total width spread evenly over the items, then
		// centres it. E.g. position 5 of 10, total 1200, width 500, average 120 gives 600 - 250 +
		// 60 = 410. A second layoutChildren applies and clamps it.
		if (pendingSelection >= 0 && getCount() > 0) {
			scrollPosition = pendingSelection * (maxScrollX + getWidth()) / getCount();
			scrollPosition -= getWidth() / 2;
			scrollPosition = (int) (scrollPosition + (averageItemWidth / 2));
			layoutChildren();
			pendingSelection = -1;
		}
	}

	@Override
	public void setAdapter(Adapter adapter) {
		// Only ListAdapter instances are accepted; any other adapter throws ClassCastException at
		// this cast.
		setListAdapter((ListAdapter) adapter);
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
		this.onItemLongClickListener = onItemLongClickListener;
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
		this.onItemSelectedListener = onItemSelectedListener;
	}

	@Override
	public void setSelection(int position) {
		selectedPosition = position;
		// Child i shows adapter position leftIndex + 1 + i, because leftIndex stays one before the
		// first displayed item (starting at -1 with position 0 first).
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			v.setSelected(leftIndex + 1 + i == selectedPosition);
		}
	}
}
