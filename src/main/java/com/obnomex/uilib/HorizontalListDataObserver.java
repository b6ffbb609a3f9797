package com.obnomex.uilib;

import android.database.DataSetObserver;

    /**
     * Resets the list whenever the adapter data changes or is invalidated, then asks for a redraw
     * and relayout.
     */
    final class HorizontalListDataObserver extends DataSetObserver {
        final HorizontalListView view;

        HorizontalListDataObserver(HorizontalListView view) {
            super();
            this.view = view;
        }

        @Override
        public final void onChanged() {
            // Locks the view as the scroll handler does, so a reset cannot interleave with layout.
            synchronized (view) {
                view.needsReset = true;
            }
            view.invalidate();
            view.requestLayout();
        }

        @Override
        public final void onInvalidated() {
            // Unlike onChanged this does not lock, and it resets the list at once instead of on the
            // next layout.
            view.reload();
            view.invalidate();
            view.requestLayout();
        }
    }
