/*
 * Runnable carrying a cover flow and a float scroll distance, both fixed at construction.
 */
package com.obnomex.uilib;

final class FlowScrollRunnable implements Runnable {
    final BZVQueCoverFlow flow;
    private float amount;

    public FlowScrollRunnable(BZVQueCoverFlow flow, float distance) {
        super();
        this.flow = flow;
        this.amount = distance;
    }

    @Override
    public final void run() {

    }
}
