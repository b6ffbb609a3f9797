/*
 * Holds at most capacity views for a cover flow, each tied to the position it displays. obtainView
 * hands back the view cached for that position. Otherwise it gets a new view from the flow's page
 * source, measures it with the flow's specs, lays it out to the container and builds its drawing
 * cache. It then adds a new entry or, once full, reuses the entry farthest from the anchor.
 */
package com.obnomex.uilib;

import android.view.View;

import java.util.LinkedList;

final class QueCoverFlowViewCache
{
	final BZVQueCoverFlow flow;
	protected LinkedList<QueCoverFlowEntry> entries;
	protected int capacity;

	QueCoverFlowViewCache(BZVQueCoverFlow cflow, int _capacity)
	{
		flow = cflow;
		entries = new LinkedList<QueCoverFlowEntry>();
		capacity = _capacity;
	}

	public synchronized View obtainView(final int anchorPosition, final int viewPosition)
	{
		// check for existing cached view
		for (QueCoverFlowEntry entry : entries)
		{
			if (entry.position == viewPosition)
			{
				return entry.view;
			}
		}
		View result;
		if (entries.size() < capacity)
		{
			result = flow.pageSource.getView();
			result.measure(flow.widthSpec, flow.heightSpec);
			result.layout(flow.container.getLeft(), flow.container.getTop(), flow.container.getRight(), flow.container.getBottom());
			result.setDrawingCacheBackgroundColor(0);
			result.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			result.buildDrawingCache();

			QueCoverFlowEntry entry = new QueCoverFlowEntry(flow, result, viewPosition);
			entries.add(entry);
		}
		else
		{
			// recycle the entry farthest from the anchor position
			QueCoverFlowEntry entry = null;
			for (QueCoverFlowEntry e : entries)
			{
				// Example: anchor 10 with entries at 7, 12 and 15 reuses the one at 15; a tie
				// keeps the entry met first, since the test is strict.
				if (null == entry ||
					Math.abs(e.position - anchorPosition) > Math.abs(entry.position - anchorPosition))
				{
					entry = e;
				}
			}
			if (entry == null) return null;
			entry.view.destroyDrawingCache();
			result = flow.pageSource.getView();
			entry.view = result;
			result.measure(flow.widthSpec, flow.heightSpec);
			result.layout(flow.container.getLeft(), flow.container.getTop(), flow.container.getRight(), flow.container.getBottom());
			result.setDrawingCacheBackgroundColor(0);
			result.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			result.buildDrawingCache();

			entry.position = viewPosition;
		}
		return result;
	}
}
