/*
 * Scheduled retry that restarts a remote push state check. Any exception, including a missing
 * PushManager, is swallowed.
 */
package com.obnomex.pushlib;

final class PushStateRefreshTask implements Runnable {
    final PushChannelManager manager;

    PushStateRefreshTask(PushChannelManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        try {
            PushManager.getCurrent().refreshState(true, null);
        } catch (Throwable t) {
        }
    }
}
