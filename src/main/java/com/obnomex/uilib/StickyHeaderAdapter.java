/*
 * Base adapter that gives its RecyclerView a sticky header. Attaching adds a
 * StickyHeaderDecoration, whose constructor also adds a touch listener, and registers a data
 * observer that clears cached headers. Detaching undoes all three and drops the cache. Subclasses
 * mark header rows through isHeaderPosition.
 */
package com.obnomex.uilib;

import android.util.SparseArray;

import androidx.recyclerview.widget.RecyclerView;

public abstract class StickyHeaderAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T>
{
	protected StickyHeaderDecoration headerDecoration;
	protected SparseArray<T> headerCache = new SparseArray<>();
	protected T currentHeader;
	protected int currentPosition;
	protected RecyclerView recyclerView;
	protected RecyclerView.AdapterDataObserver dataObserver = new HeaderDataObserver(this);

	public abstract boolean isHeaderPosition(int position);

	@Override
	public final void onAttachedToRecyclerView(RecyclerView recyclerView)
	{
		super.onAttachedToRecyclerView(recyclerView);
		headerDecoration = new StickyHeaderDecoration(this, recyclerView);
		this.recyclerView = recyclerView;
		recyclerView.addItemDecoration(headerDecoration);
		registerAdapterDataObserver(dataObserver);
	}

	@Override
	public final void onDetachedFromRecyclerView(RecyclerView recyclerView)
	{
		super.onDetachedFromRecyclerView(recyclerView);
		// The listener was added by the decoration's constructor and is taken off here along with
		// it.
		recyclerView.removeItemDecoration(headerDecoration);
		recyclerView.removeOnItemTouchListener(headerDecoration.touchListener);
		this.recyclerView = null;
		headerCache.clear();
		currentHeader = null;
		unregisterAdapterDataObserver(dataObserver);
	}
}
