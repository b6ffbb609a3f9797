/*
 * Synchronized cache of prepared page views for the cover flow, bounded by the capacity given at
 * construction. obtainView returns a cached view whose entry matches the requested position.
 * Otherwise it fetches a view from the flow's page source, measures and lays it out to the
 * container, and builds its drawing cache. When the cache is full, it frees the drawing cache of
 * the entry farthest from the current index and reuses that entry.
 */
package com.obnomex.uilib;

import android.graphics.Color;
import android.view.View;

import java.util.Iterator;
import java.util.LinkedList;

final class FlowViewRecycler {
    final BZVQueCoverFlow flow;
    protected LinkedList<FlowViewEntry> entries;
    protected int capacity;

    FlowViewRecycler(BZVQueCoverFlow flow, int capacity) {
        super();
        this.flow = flow;
        this.entries = new LinkedList<>();
        this.capacity = capacity;
    }

    /**
     * Because the method is synchronized, lookups and replacements on one recycler run one at a
     * time, so two callers cannot rewrite the same entry at once.
     */
    public final synchronized View obtainView(int currentIndex, int postion) {
        Iterator<FlowViewEntry> iterator = entries.iterator();

        for(FlowViewEntry e; iterator.hasNext(); ) {
            e = iterator.next();
            if(e.position == postion) {
                return e.view;
            }
        }
        View view;
        if(entries.size() < this.capacity) {
            view = flow.pageSource.getView();
            view.measure(this.flow.widthSpec, this.flow.heightSpec);
            view.layout(this.flow.container.getLeft(), flow.container.getTop(), this.flow.container.getRight(), this.flow.container.getBottom());
            view.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
            view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            view.buildDrawingCache();

            FlowViewEntry entry = new FlowViewEntry(this.flow, view, postion);
            entries.add(entry);
        } else {
            FlowViewEntry e = null;

            for(FlowViewEntry e2 : entries) { // find a view that is too far away
                if(e == null || Math.abs(e2.position - currentIndex) > Math.abs(e.position - currentIndex)) {
                    e = e2;
                }
            }

            // Reachable only with an empty list. The branch above allows that only when capacity
            // is zero or less, and callers then get null.
            if(e == null) {
                return null;
            }

            e.view.destroyDrawingCache();

            view = this.flow.pageSource.getView();
            e.view = view;
            view.measure(this.flow.widthSpec, this.flow.heightSpec);
            view.layout(this.flow.container.getLeft(), this.flow.container.getTop(), this.flow.container.getRight(), this.flow.container.getBottom());
            view.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
            view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            view.buildDrawingCache();

            e.position = postion;
        }

        return view;
    }
}
