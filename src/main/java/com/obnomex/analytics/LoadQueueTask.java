/*
 * Replaces the queue's list with the events EventQueue.load reads from disk, or with an empty list
 * when reading fails.
 */
package com.obnomex.analytics;

final class LoadQueueTask implements Runnable {
    final EventQueue queue;

    LoadQueueTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public final void run() {
        queue.events = queue.load();
    }
}
