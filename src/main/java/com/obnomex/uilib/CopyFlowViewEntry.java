/*
 * Mutable record pairing a cached view with the item position it shows, plus the owning flow; the
 * recycler rewrites view and position in place.
 */
package com.obnomex.uilib;

import android.view.View;

    final class CopyFlowViewEntry {
        final CopyOfQueCoverFlow flow;
        View                     view;
        int                      position;

        CopyFlowViewEntry(CopyOfQueCoverFlow flow, View view, int position) {
            super();
            this.flow = flow;
            this.view = view;
            this.position = position;
        }
    }
