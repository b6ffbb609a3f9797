/*
 * Pins the header of the first visible row over a RecyclerView and pushes it up when the next
 * header row reaches it. Each draw walks back from the first child's position to the nearest
 * header and binds it into a holder cached per view type in the adapter. It then measures and lays
 * the header out at the top. stickyTop records where the drawn header ends, which
 * HeaderTouchListener uses to claim touches.
 */
package com.obnomex.uilib;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public final class StickyHeaderDecoration extends RecyclerView.ItemDecoration
{
	/**
	 * Pixels from the RecyclerView's top: the header height when pinned, or the top of the header
	 * row pushing it.
	 */
	int stickyTop;
	final StickyHeaderAdapter adapter;
	final HeaderTouchListener touchListener;
	private int headerHeight;

	public StickyHeaderDecoration(final StickyHeaderAdapter headerAdapter, final RecyclerView recyclerView)
	{
		adapter = headerAdapter;
		recyclerView.addOnItemTouchListener(touchListener = new HeaderTouchListener(this, adapter));
	}

	@Override
	public final void onDrawOver(final Canvas canvas, final RecyclerView parent, final RecyclerView.State state)
	{
		super.onDrawOver(canvas, parent, state);

		View firstView = parent.getChildAt(0);
		if (firstView == null) return;
		int topPosition = parent.getChildAdapterPosition(firstView);
		if (topPosition == -1) return;

		// nearest header at or above the first visible item
		int headerPosition = -1;
		StickyHeaderAdapter adapter = this.adapter;
		// With no header at or above the first visible row, nothing is drawn.
		for (int i = topPosition; i >= 0; --i)
		{
			if (adapter.isHeaderPosition(i))
			{
				headerPosition = i;
				break;
			}
		}

		View header = null;
		if (headerPosition >= 0)
		{
			// bind the header holder only when the header changes
			if (adapter.currentHeader == null || adapter.currentPosition != headerPosition)
			{
				final int hType = adapter.getItemViewType(headerPosition);
				// Header rows of the same view type share one holder, which is rebound on each
				// switch.
				RecyclerView.ViewHolder newHeader = (RecyclerView.ViewHolder) adapter.headerCache.get(hType);
				if (newHeader == null)
				{
					newHeader = adapter.onCreateViewHolder(adapter.recyclerView, hType);
					adapter.headerCache.put(hType, newHeader);
				}
				adapter.onBindViewHolder(newHeader, headerPosition);
				adapter.currentHeader = newHeader;
				adapter.currentPosition = headerPosition;
			}
			header = adapter.currentHeader.itemView;
		}

		if (header != null)
		{
			int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
			int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
			header.measure(ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width), ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height));
			headerHeight = header.getMeasuredHeight();
			stickyTop = headerHeight;
			header.layout(0, 0, header.getMeasuredWidth(), headerHeight);

			// the child crossing the header's bottom edge
			int checkpoint = header.getBottom();
			View nextView = null;
			for (int i = 0; i < parent.getChildCount(); ++i)
			{
				final View child = parent.getChildAt(i);
				// Example: a header 100 high over children spanning 0 to 80 and 80 to 160 picks
				// the second, which covers y 100.
				if (child.getBottom() > checkpoint && child.getTop() <= checkpoint)
				{
					nextView = child;
					break;
				}
			}
			if (nextView == null) return;


			// a header item under the sticky header pushes it up
			View nextHeader = null;
			for (int i = 0; i < parent.getChildCount(); ++i)
			{
				final View view = parent.getChildAt(i);
				if (view.getTop() < 0 || view.getTop() > checkpoint) continue;
				int position = parent.getChildAdapterPosition(view);
				if (position < 0 || !adapter.isHeaderPosition(position)) continue;

				// The uppermost of the header rows starting between 0 and the header's bottom
				// wins.
				if (nextHeader == null || nextHeader.getTop() > view.getBottom())
				{
					nextHeader = view;
				}
			}

			topPosition = parent.getChildAdapterPosition(nextHeader);

			if (topPosition < 0 || !adapter.isHeaderPosition(topPosition))
			{
				canvas.save();
				canvas.translate(0, 0);
				header.draw(canvas);
				canvas.restore();
			}
			else
			{
				canvas.save();
				// Example: a header 100 high and a next header row with top 60 draw the header
				// from -40 to 60, and touches above 60 reach it.
				final int topY = nextHeader.getTop();
				final int top = topY - header.getHeight();
				stickyTop = topY;
				canvas.translate(0, top);
				header.draw(canvas);
				canvas.restore();
			}
		}
	}
}
