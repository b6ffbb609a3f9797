/*
 * Runnable carrying a cover flow, a target index and a smooth flag, all fixed when it is
 * constructed.
 */
package com.obnomex.uilib;

final class FlowSettleRunnable implements Runnable {
    final BZVQueCoverFlow flow;
    private int index;
    private boolean smooth;

    public FlowSettleRunnable(BZVQueCoverFlow flow, int index, boolean smooth) {
        super();
        this.flow = flow;
        this.index = index;
        this.smooth = smooth;
    }

    @Override
    public final void run() {

    }
}
