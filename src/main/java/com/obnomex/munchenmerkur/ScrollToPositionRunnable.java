/*
 * Runnable that smoothly scrolls the activity's ressort list to position plus offset plus two,
 * e.g. position 3 with offset 1 scrolls to row 6.
 */
package com.obnomex.munchenmerkur;

final class ScrollToPositionRunnable
        implements Runnable {
    final PdfAVActivity activity;
    final int position;
    final int offset;

    ScrollToPositionRunnable(
            final PdfAVActivity activity,
            final int position,
            final int offset) {

        super();
        this.activity = activity;
        this.position = position;
        this.offset = offset;
    }

    @Override
    public final void run() {
        this.activity.ressortListView.smoothScrollToPosition(
                this.position + this.offset + 2
        );
    }
}
