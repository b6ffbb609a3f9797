package com.obnomex.analytics;

import android.app.Application;

import java.util.HashSet;

/**
 * Process-wide singleton holding the user's tracking opt state and listeners; init replaces any
 * existing instance.
 */
public final class TrackingManager {

    protected static boolean defaultTrackingOn = true;
    private static TrackingManager instance;

    protected Application application;
    private boolean trackingOn = false;
    private HashSet<TrackingListener> listeners = new HashSet<TrackingListener>();

    /**
     * Creates a new tracking manager instance.
     *
     * @param application the context
     */
    private TrackingManager(Application application) {
        this.application = application;

        // is tracking enabled?
        this.trackingOn = application.getSharedPreferences("prefTrackingManager", 0).getBoolean("prefTrackingIsOn", defaultTrackingOn);
    }

    /**
     * Initializes the tracking manager (without start tracking).
     *
     * @param application the context
     */
    public static void init(Application application) {
        instance = new TrackingManager(application);
    }

    /**
     * Returns the tracking manager singleton instance.
     *
     * @return the tracking manager singleton instance.
     */
    public static TrackingManager getInstance() {
        // Null until init has been called.
        return instance;
    }

    /**
     * Adds a tracking listener.
     *
     * @param listener the listener to add
     */
    public final void addListener(TrackingListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Returns true when tracking is disabled.
     *
     * @return true, when tracking is disabled
     */
    public final boolean isTrackingOff() {
        return !this.trackingOn;
    }

}
