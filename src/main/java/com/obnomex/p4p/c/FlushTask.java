/*
 * Empties PushManager's pending deque in one swap, hands each task whose canRun is true to the
 * executor as a DispatchTask, and pushes the others back through enqueue.
 */
package com.obnomex.p4p.c;

import java.util.Deque;

public final class FlushTask implements Runnable {
    final PushManager manager;

    protected FlushTask(final PushManager manager) {
        this.manager=manager;
    }

    @Override
    public final void run() {
        try {
            // The swap gives this task sole ownership of the returned deque, so tasks re-queued
            // below land in the fresh deque and are never polled again here.
            final Deque<PushTask> drainPending=this.manager.drainPending(true);
            while (!drainPending.isEmpty()) {
                PushTask e;
                for (e=drainPending.pollFirst(); e != null; e=drainPending.pollFirst()) {
                    if (e.canRun()) {
                        this.manager.executor.execute(new DispatchTask(this.manager,e));
                    } else {
                        this.manager.enqueue(e);
                    }
                    if (drainPending.isEmpty()) {
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
