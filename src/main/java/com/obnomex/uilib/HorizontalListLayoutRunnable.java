/*
 * Runnable that lays out the horizontal list's children again, by calling layoutChildren, each
 * time it runs.
 */
package com.obnomex.uilib;

    final class HorizontalListLayoutRunnable implements Runnable {
        final HorizontalListView list;

        HorizontalListLayoutRunnable(HorizontalListView view) {
            super();
            this.list = view;
        }

        @Override
        public final void run() {
            list.layoutChildren();
        }
    }
