/*
 * Keeps the sticky header in step with adapter data: on change, insert, remove and move
 * notifications it empties the adapter's per-view-type header holder cache and clears the header
 * on display.
 */
package com.obnomex.uilib;

final class HeaderDataObserver extends androidx.recyclerview.widget.RecyclerView.AdapterDataObserver
{
	final StickyHeaderAdapter adapter;

	HeaderDataObserver(final StickyHeaderAdapter stickyHeaderAdapter)
	{
		adapter = stickyHeaderAdapter;
	}

	@Override
	public final void onChanged()
	{
		adapter.headerCache.clear();
		// A null current header makes the decoration's next draw fetch or create a holder and bind
		// it again.
		adapter.currentHeader = null;
	}

	// Range changes shift or replace positions too, so they drop the cached headers the same way.
	@Override
	public final void onItemRangeChanged(final int positionStart, final int itemCount)
	{
		onChanged();
	}

	@Override
	public final void onItemRangeInserted(final int positionStart, final int itemCount)
	{
		onChanged();
	}

	@Override
	public final void onItemRangeRemoved(final int positionStart, final int itemCount)
	{
		onChanged();
	}

	@Override
	public final void onItemRangeMoved(final int fromPosition, final int toPosition, final int itemCount)
	{
		onChanged();
	}
}
