/*
 * Deferred check that ends the owner's session only if no tracked component is active when it
 * runs.
 */
package com.obnomex.analytics;

final class SessionEndTask implements Runnable {

    final SessionTracker owner;

    SessionEndTask(SessionTracker sessionTracker) {
        owner = sessionTracker;
    }

    @Override
    public final synchronized void run() {
        if (owner.componentCount == 0) {
            owner.endSession();
        }
    }

}
