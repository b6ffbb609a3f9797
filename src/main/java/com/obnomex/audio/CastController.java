package com.obnomex.audio;

import android.content.ComponentName;
import android.media.AudioManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.appcompat.app.AppCompatActivity;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.RemotePlaybackClient;

import com.obnomex.audio.media.BaseMediaBrowserService;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Contains the main logic of the cast helper.
 * The class keeps the media browser connection, the media controller
 * and the media route selection of one activity.
 */
final class CastController {

    // connection to the browser service
    MediaBrowserCompat browser;

    // media controller to control the media session
    MediaControllerCompat controller = null;
    /**
     * Duplicates are avoided in addListener but not in init.
     */
    List<MediaControllerCompat.Callback> controllerCallbacks = new ArrayList<MediaControllerCompat.Callback>();

    // Cast Route Selection
    private MediaRouter router;
    private MediaRouteSelector routeSelector;

    // Current Route Selected
    MediaRouter.RouteInfo selectedRoute;

    // media route player
    RemotePlaybackClient routePlayer;

    // weak listener references
    WeakHashMap<ControllerListener, Void> listeners = new WeakHashMap<ControllerListener, Void>();

    // the current activity
    AppCompatActivity activity;

    public CastController(AppCompatActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * If a controller already exists, a new callback is attached immediately and the listener is
     * told at once; otherwise both wait for the browser connection.
     */
    public synchronized void addListener(ControllerListener l, MediaControllerCompat.Callback cb) {
        if (l != null && !this.listeners.keySet().contains(l))
            this.listeners.put(l, null);
        if (cb != null && !this.controllerCallbacks.contains(cb)) {
            this.controllerCallbacks.add(cb);
            if (this.controller != null) {
                this.controller.registerCallback(cb);
                if (l != null)
                    l.onControllerAvailable(this.controller);
            }
        }
    }

    public synchronized void removeListener(ControllerListener l, MediaControllerCompat.Callback cb) {
        if (l != null) this.listeners.remove(l);
        if (cb != null) {
            this.controllerCallbacks.remove(cb);
            if (this.controller != null) {
                this.controller.unregisterCallback(cb);
            }
        }
    }

    /**
     * Must run before connect or disconnect, which use browser and router.
     */
    protected synchronized void init(Class<? extends BaseMediaBrowserService> browserService,
                                     ControllerListener l, MediaControllerCompat.Callback cb) {

        // add callback to connect callback
        if (cb != null) {
            this.controllerCallbacks.add(cb);
        }

        // add listener to notify the current and future controller
        if (l != null) {
            this.listeners.put(l, null);
        }

        // create the browser for the service
        this.browser = new MediaBrowserCompat(this.activity,
                new ComponentName(this.activity, browserService), this.browserCallback, null);

        // create the cast route selector
        this.router = MediaRouter.getInstance(activity);
        this.routeSelector = new MediaRouteSelector.Builder()
                .addControlCategory("android.media.intent.category.REMOTE_PLAYBACK")
                .build();
    }

    public synchronized void connect() {
        this.browser.connect();
        // Registers for routes matching the remote-playback selector; the final argument is a flag
        // value passed to the router.
        this.router.addCallback(this.routeSelector, this.routeCallback, 4);
    }

    public synchronized void disconnect() {

        // disconnect controller callbacks
        if (this.controller != null) {
            // Callbacks stay in the list, so they are reattached on the next connection.
            for (MediaControllerCompat.Callback cb : this.controllerCallbacks) {
                this.controller.unregisterCallback(cb);
            }
            this.controller = null;
        }

        // disconnect browser service
        this.browser.disconnect();

        // disconnect media router
        this.router.removeCallback(this.routeCallback);
    }

    // this callback is called when the media browser service is active or inactive
    private final MediaBrowserCompat.ConnectionCallback browserCallback = new BrowserCallback(this);

    // this callback is called when the route is selected/deselected
    private final MediaRouter.Callback routeCallback = new RouteCallback(this);

    // set_volume_control_stream
    protected void setVolumeControlStream() {
        // Hardware volume keys then adjust the music stream while this activity is in front.
        this.activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
}
