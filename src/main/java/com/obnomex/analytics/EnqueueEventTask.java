/*
 * Appends one event on the executor thread. If the list then exceeds Analytics.MAX_QUEUE_SIZE, it
 * evicts the oldest entry.
 */
package com.obnomex.analytics;

import org.json.JSONObject;

final class EnqueueEventTask implements Runnable {
    final EventQueue queue;
    final JSONObject event;

    EnqueueEventTask(EventQueue queue, JSONObject event) {
        this.queue = queue;
        this.event = event;
    }

    @Override
    public final void run() {
        queue.events.add(event);

        if (queue.events.size() > Analytics.MAX_QUEUE_SIZE) {
            // With the default 1000 limit, the 1001st event pushes out the first.
            queue.events.remove(0);
        }
    }
}
