/*
 * Counts started activities to decide when an analytics session begins and ends. Activity start
 * and stop callbacks do not change state themselves: they dispatch "componentStart" and
 * "componentStop" with the activity class name. handleMessage routes those names to componentStart
 * and componentStop, which hold all shared state under this object's lock. The first start tracks
 * session_start. When the count falls to zero, a SessionEndTask is scheduled ten seconds later and
 * ends the session only if the count is still zero.
 */
package com.obnomex.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

final class SessionTracker implements Application.ActivityLifecycleCallbacks, MultiProcessListener {

    protected Analytics tracker;
    protected int componentCount = 0;
    protected boolean sessionStarted = false;
    /**
     * One task instance is reused for every scheduled end check.
     */
    protected Runnable endSessionTask = new SessionEndTask(this);

    SessionTracker(Analytics tracker) {
        this.tracker = tracker;
        // From here on every activity in the application reports to this tracker, and
        // handleMessage can receive dispatched messages.
        this.tracker.options.application.registerActivityLifecycleCallbacks(this);
        this.tracker.multiProcess.addListener(this);
    }

    // ------------ public lifecycle events ----------------

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        this.tracker.multiProcess.dispatch("componentStart", activity.getClass().getName());
    }

    @Override
    public final void onActivityResumed(Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        this.tracker.multiProcess.dispatch("componentStop", activity.getClass().getName());
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }

    // ------------ private methods ----------------

    private synchronized void componentStart(String componentName) {
        // session started?
        if (!sessionStarted && componentCount == 0) {
            // The sessionStarted check keeps an open session alive. If A stops and B starts within
            // ten seconds, the count goes 1, 0, 1 while sessionStarted is still true, so no second
            // session_start is tracked.
            startSession();
        }
        // increase component count
        componentCount++;
        tracker.logInfo("SessionTracker.componentStart(" + componentName + ") -> ActiveComponentsCount=" + componentCount);
    }

    private synchronized void startSession() {
        sessionStarted = true;
        tracker.trackEvent("session_start");
        tracker.config.save();
    }

    private synchronized void componentStop(String componentName) {
        componentCount--;
        if (componentCount == 0) {
            // Grace period: a start arriving before the task runs makes the count nonzero, and the
            // task then does nothing.
            tracker.executor.schedule(endSessionTask, 10, TimeUnit.SECONDS);
        }
        tracker.logInfo("SessionTracker.componentStop(" + componentName + ") -> ActiveComponentsCount=" + componentCount);
    }

    protected final synchronized void endSession() {
        // Returns early if no session is open, so a second end check does not track another
        // session_end.
        if (!sessionStarted) {
            return;
        }
        sessionStarted = false;
        tracker.trackEvent("session_end");
        tracker.config.save();
        tracker.scheduleSend(true);
    }

    // ------------ dispatcher ----------------

    @Override
    public final boolean handleMessage(String name, String data) {
        if (name.equals("componentStart")) {
            componentStart(data);
            return true;
        } else if (name.equals("componentStop")) {
            componentStop(data);
            return true;
        } else {
            // Any other message name is left unhandled here.
            return false;
        }
    }

}
