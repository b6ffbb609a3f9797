package com.obnomex.analytics;

/**
 * Asynchronous task to immediately notify server about a list of events
 */
final class SendEventsTask implements Runnable {
    /**
     * Runs a send on the executor immediately. sendEventsNow still applies all the checks.
     */
    final Analytics analytics;
    final boolean force;

    SendEventsTask(Analytics analytics, boolean force) {
        this.analytics = analytics;
        this.force = force;
    }

    @Override
    public final void run() {
        analytics.sendEventsNow(force);
    }
}
