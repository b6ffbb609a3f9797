/*
 * Caches prepared page views for the copy cover flow, keyed by item position and bounded by
 * capacity. obtainView returns the cached view for a position if one exists. Otherwise it asks the
 * flow's page source for a new view, sizes it to the flow's measure specs and container bounds,
 * and builds its drawing cache. Once the cache is full, the entry farthest from the current index
 * is reused for the new position.
 */
package com.obnomex.uilib;

import android.graphics.Color;
import android.view.View;

import java.util.Iterator;
import java.util.LinkedList;

final class CopyFlowViewRecycler {
    CopyOfQueCoverFlow                 flow;
    protected LinkedList<CopyFlowViewEntry> entries;
    protected int                      capacity;

    /**
     * A linear scan returns the view of the first entry whose position matches. This method adds
     * entries only while the list is below capacity, so the list never grows past it.
     */
    public final View obtainView(int currentIndex, int position) {
        Iterator<CopyFlowViewEntry> iterator = entries.iterator();
        CopyFlowViewEntry           recycledEntry;
        while(iterator.hasNext()) {
            recycledEntry = iterator.next();
            if(recycledEntry.position == position) {
                return recycledEntry.view;
            }
        }

        View v;

        if(entries.size() < capacity) {
            v = flow.pageSource.getView();

            // Measuring and laying out the view to the container's bounds before building the
            // cache gives the cached bitmap the full page size.
            v.measure(flow.widthSpec, flow.heightSpec);
            v.layout(flow.container.getLeft(), flow.container.getTop(), flow.container.getRight(), flow.container.getBottom());
            v.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
            v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            v.buildDrawingCache();

            recycledEntry = new CopyFlowViewEntry(flow, v, position);
            entries.add(recycledEntry);
        } else {
            recycledEntry = null;

            // Picks the entry whose position is farthest from currentIndex; the strict comparison
            // keeps the first one on ties. Example: currentIndex 5 with entries at 3, 4 and 8
            // gives distances 2, 1 and 3, so the entry for 8 is reused.
            for(CopyFlowViewEntry e2 : entries) { // find a view that is too far away
                if(recycledEntry == null || Math.abs(e2.position - currentIndex) > Math.abs(recycledEntry.position - currentIndex)) {
                    recycledEntry = e2;
                }
            }

            v = flow.pageSource.getView();
            recycledEntry.view = v;

            v.measure(flow.widthSpec, flow.heightSpec);
            v.layout(flow.container.getLeft(), flow.container.getTop(), flow.container.getRight(), flow.container.getBottom());
            v.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
            v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            v.buildDrawingCache();

            recycledEntry.position = position;
        }

        return v;
    }
}
