/*
 * Hands touches in the pinned header's area to the header view. A down event at or above the
 * decoration's stickyTop is forwarded and claimed, and RecyclerView then sends the rest of that
 * gesture to onTouchEvent, which forwards each event to the same header view while one is bound.
 */
package com.obnomex.uilib;

import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

final class HeaderTouchListener implements RecyclerView.OnItemTouchListener
{
	final StickyHeaderAdapter adapter;
	final StickyHeaderDecoration decoration;

	HeaderTouchListener(final StickyHeaderDecoration sticky, final StickyHeaderAdapter stickyHeaderAdapter)
	{
		decoration = sticky;
		adapter = stickyHeaderAdapter;
	}

	// a touch down on the sticky header is handed to the header view
	@Override
	public final boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
	{
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN && e.getY() <= decoration.stickyTop)
		{
			decoration.adapter.currentHeader.itemView.onTouchEvent(e);
			return true;
		}
		return false;
	}

	@Override
	public final void onTouchEvent(RecyclerView rv, MotionEvent e)
	{
		if (decoration.adapter.currentHeader != null)
			decoration.adapter.currentHeader.itemView.onTouchEvent(e);
	}

	@Override
	public final void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }
}
