package com.obnomex.uilib;

import android.util.SparseArray;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.bw;

/**
 * Draws the header of the current section over the top of a RecyclerView.
 */
public abstract class StickyHeaderAdapter<T extends bw> extends androidx.recyclerview.widget.at<T>
{
	protected StickyHeaderDecoration headerDecoration;
	protected SparseArray<T> headerCache = new SparseArray<>();
	protected T currentHeader;
	protected int currentPosition;
	protected RecyclerView recyclerView;
	protected androidx.recyclerview.widget.av dataObserver = new HeaderDataObserver(this);

	public abstract boolean isHeaderPosition(int position);

	@Override
	public final void a(RecyclerView recyclerView)
	{
		// On attach, the decoration and the data observer get registered; on detach, the observer
		// is unregistered and the cached headers are cleared.
		super.a(recyclerView);
		headerDecoration = new StickyHeaderDecoration(this, recyclerView);
		this.recyclerView = recyclerView;
		recyclerView.a(headerDecoration);
		a(dataObserver);
	}

	@Override
	public final void b(RecyclerView recyclerView)
	{
		super.b(recyclerView);
		this.recyclerView = null;
		headerCache.clear();
		currentHeader = null;
		b(dataObserver);
	}
}
