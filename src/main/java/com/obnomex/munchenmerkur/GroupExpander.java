/*
 * Runnable that expands the given group of the activity's ressort list; any exception thrown while
 * expanding is swallowed.
 */
package com.obnomex.munchenmerkur;

final class GroupExpander
        implements Runnable {
    final PdfAVActivity activity;
    final int groupPosition;

    GroupExpander(
            final PdfAVActivity activity,
            final int groupPosition) {

        super();
        this.activity = activity;
        this.groupPosition = groupPosition;
    }

    @Override
    public final void run() {
        try {
            this.activity.ressortListView.expandGroup(this.groupPosition);

        } catch (Throwable e) {
        }
    }
}
