/*
 * Static entry points that keep one CastController per activity in a weak map and forward each
 * call to it. init, connect, disconnect and setVolumeStream create the controller on first use.
 * addCallback and removeCallback only look one up and do nothing for an activity without one. init
 * must come before connect or disconnect, because those use the browser and router that
 * CastController.init creates. getOrCreate ties each entry to the activity's lifecycle.
 */
package com.obnomex.audio;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.obnomex.audio.media.BaseMediaBrowserService;

import java.util.WeakHashMap;

public class CastHelper {

    /**
     * Log tag used by RouteCallback.
     */
    public static final String TAG = CastHelper.class.getSimpleName();
    /**
     * Keys are weak, and a controller is removed once its activity is destroyed even
     * without release().
     */
    private static WeakHashMap<AppCompatActivity, CastController> sessions = new WeakHashMap<AppCompatActivity, CastController>();

    /**
     * Only drops the mapping; the controller is not disconnected here.
     */
    public static void release(AppCompatActivity activity) {
        sessions.remove(activity);
    }

    public static void init(AppCompatActivity activity, Bundle savedInstance,
                            Class<? extends BaseMediaBrowserService> browserService) {
        // Same as the full init, with no listener and no controller callback.
        init(activity, savedInstance, browserService, null, null);
    }

    public static void init(AppCompatActivity activity, Bundle savedInstance,
                            Class<? extends BaseMediaBrowserService> browserService,
                            ControllerListener listener, android.support.v4.media.session.MediaControllerCompat.Callback callback) {

        // create instance and init
        CastController session = getOrCreate(activity);
        // An existing controller for this activity is reused, and init then builds its browser and
        // route selector.
        session.init(browserService, listener, callback);
    }

    public static void addCallback(FragmentActivity activity, ControllerListener listener,
                                   android.support.v4.media.session.MediaControllerCompat.Callback callback) {
        // Plain lookup: unlike the other entry points, this never creates a controller.
        CastController session = sessions.get(activity);
        if (session != null) {
            session.addListener(listener, callback);
        }
    }

    public static void connect(AppCompatActivity  activity) {
        CastController session = getOrCreate(activity);
        session.connect();
    }

    public static void removeCallback(FragmentActivity activity, ControllerListener listener,
                                          android.support.v4.media.session.MediaControllerCompat.Callback callback) {
        CastController session = sessions.get(activity);
        if (session != null) {
            session.removeListener(listener, callback);
        }
    }

    public static void disconnect(AppCompatActivity activity) {
        CastController session = getOrCreate(activity);
        session.disconnect();
    }

    public static void setVolumeStream(AppCompatActivity activity) {
        CastController session = getOrCreate(activity);
        session.setVolumeControlStream();
    }

    private static CastController getOrCreate(AppCompatActivity activity) {
        CastController session = sessions.get(activity);
        if (session == null) {
            session = new CastController(activity);
            sessions.put(activity, session);
            // Registered once, only when the controller is first created, so each activity gets a
            // single observer.
            activity.getLifecycle().addObserver(new LifecycleEventObserver() {
                @Override
                public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        // The observer removes itself before dropping the entry, so it is not
                        // notified again for this activity.
                        source.getLifecycle().removeObserver(this);
                        sessions.remove(source);
                    }
                }
            });
        }
        return session;
    }

}
