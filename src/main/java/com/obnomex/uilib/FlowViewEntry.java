/*
 * Mutable record pairing a cached view with its item position and owning flow; the recycler
 * rewrites view and position in place.
 */
package com.obnomex.uilib;

import android.view.View;

    final class FlowViewEntry {
        final BZVQueCoverFlow flow;
        View                  view;
        int                   position;

        FlowViewEntry(BZVQueCoverFlow flow, View view, int position) {
            this.flow = flow;
            this.view = view;
            this.position = position;
        }
    }
