/*
 * Sends one PushTask on the executor; after a failed send it spends one retry and re-queues the
 * task only if retries remain.
 */
package com.obnomex.p4p.c;

public final class DispatchTask implements Runnable {
    final PushManager manager;
    PushTask task;

    DispatchTask(final PushManager manager,final PushTask task) {
        this.manager=manager;
        this.task=task;
    }

    @Override
    public final void run() {
        try {
            if (!this.task.send() && this.task.consumeAttempt()) {
                this.manager.enqueue(this.task);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
