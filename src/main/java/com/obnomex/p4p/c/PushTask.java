/*
 * Base for queued push jobs: canRun gates dispatch, send does the work, and retriesLeft limits
 * re-queues.
 */
package com.obnomex.p4p.c;

public abstract class PushTask {
    protected int retriesLeft;

    {
        this.retriesLeft=1;
    }

    public abstract boolean canRun();

    /**
     * retriesLeft starts at 1, so the first failed send decrements it to 0 and returns false; a
     * failed task is never re-queued.
     */
    public final boolean consumeAttempt() {
        return --this.retriesLeft > 0;
    }

    public abstract boolean send();
}
