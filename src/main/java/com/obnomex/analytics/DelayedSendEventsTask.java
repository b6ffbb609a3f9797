package com.obnomex.analytics;

/**
 * Asynchronous task to notify server about a list of events with a given
 * delay; delay must take into account the minimum time lapse between requests
 */
final class DelayedSendEventsTask implements Runnable {
    /**
     * Scheduled for after the remaining wait. When it runs, the interval is checked again, so an
     * early or duplicate run only returns.
     */
    final Analytics analytics;
    final boolean force;

    DelayedSendEventsTask(Analytics analytics, boolean force) {
        this.analytics = analytics;
        this.force = force;
    }

    @Override
    public final void run() {
        analytics.sendEventsNow(force);
    }
}
