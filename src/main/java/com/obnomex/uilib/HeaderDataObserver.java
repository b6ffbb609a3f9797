package com.obnomex.uilib;

/**
 * On a data change, cached header holders are dropped so the header gets rebound.
 */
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
		adapter.currentHeader = null;
	}
}
