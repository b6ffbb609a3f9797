/*
 * Expands, once the list view runs the posted task, whichever group the adapter holds as selected
 * at that moment rather than when the task was posted.
 */
package com.obnomex.munchenmerkur.adapters;

import android.widget.ExpandableListView;

final class ExpandGroupRunnable implements Runnable {
    final ResortMenuAdapter adapter;
    final ExpandableListView listView;

    ExpandGroupRunnable(ResortMenuAdapter adapter, ExpandableListView listView) {
        this.adapter = adapter;
        this.listView = listView;
    }

    @Override
    public final void run() {
        this.listView.expandGroup(this.adapter.selectedGroup);
    }
}
