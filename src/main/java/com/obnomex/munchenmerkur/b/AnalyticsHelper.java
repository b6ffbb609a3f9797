/*
 * Wraps a Firebase Analytics instance kept in static fields. init stores it with the application
 * context, and the tracking calls then send screen views and select_content events. Those calls
 * return silently before init, or while no Firebase app is registered for the stored context. A
 * preference flag that defaults to true records whether collection is enabled: setTrackingEnabled
 * writes the flag and applies it, and updateTracking applies the stored value again.
 */
package com.obnomex.munchenmerkur.b;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.munchenmerkur.MMApp;

/**
 * Tracking via firebase analytics
 */
public class AnalyticsHelper {
    public static final String TAG = AnalyticsHelper.class.getSimpleName();
    private static FirebaseAnalytics firebaseAnalytics = null;

    public static void trackScreen(Activity activity,  String screenName) {
        // Does nothing until init has stored an instance, and also while
        // com.google.firebase.FirebaseApp.getApps(appContext) is empty.
        if (firebaseAnalytics == null || com.google.firebase.FirebaseApp.getApps(appContext).isEmpty()) {
            return;
        }
        firebaseAnalytics.setCurrentScreen(activity, screenName, null);
    }

    private static Context appContext;

    /**
     * A null instance leaves both fields unchanged, so an earlier instance and context stay in
     * place.
     */
    public static void init(Context applicationContext, FirebaseAnalytics analyticsInstance) {
        if (analyticsInstance == null) {
            return;
        }
        appContext = applicationContext;
        firebaseAnalytics = analyticsInstance;
    }

    /**
     * Sends the three strings under the eventCategory, eventAction and eventLabel keys of one
     * select_content event.
     */
    public static void trackContentSelection(String category, String action, String label) {
        if (firebaseAnalytics == null || com.google.firebase.FirebaseApp.getApps(appContext).isEmpty()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("eventCategory", category);
        bundle.putString("eventAction", action);
        bundle.putString("eventLabel", label);
        firebaseAnalytics.logEvent("select_content", bundle);
    }

    /**
     * Persists the flag with a synchronous commit before switching collection; needs init to have
     * stored an instance first.
     */
    public static void setTrackingEnabled(boolean enabled) {
        MMApp.getAppPreferencesEditor().putBoolean("traEnabledPrefKey", enabled).commit();
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    public static boolean isTrackingEnabled() {
        return MMApp.getAppPreferences().getBoolean("traEnabledPrefKey", true);
    }

    /**
     * Applies the persisted flag to the instance again; also needs an instance stored by init.
     */
    public static void updateTracking() {
        firebaseAnalytics.setAnalyticsCollectionEnabled(AnalyticsHelper.isTrackingEnabled());
    }
}
