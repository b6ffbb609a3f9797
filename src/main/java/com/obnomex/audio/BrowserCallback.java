/*
 * Connection callback for a CastController's media browser. On connect it builds a media
 * controller from the browser's session token and installs it on the activity. It then registers
 * every stored controller callback and hands the controller to each listener. Any failure
 * disconnects the browser. On suspension only the activity's controller is cleared.
 */
package com.obnomex.audio;

import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

final class BrowserCallback extends android.support.v4.media.MediaBrowserCompat.ConnectionCallback {

    final CastController owner;

    BrowserCallback(CastController castController) {
        super();
        owner = castController;
    }

    // when connected to the service, connect media controller
    @Override
    public final void onConnected() {
        try {
            MediaSessionCompat.Token token = this.owner.browser.getSessionToken();
            this.owner.controller = new MediaControllerCompat(this.owner.activity, token);
            MediaControllerCompat.setMediaController(this.owner.activity, this.owner.controller);
            // Locks the owner, as its synchronized addListener and removeListener do, so neither
            // list changes during these loops.
            synchronized (this.owner) {
                for (android.support.v4.media.session.MediaControllerCompat.Callback callback : this.owner.controllerCallbacks)
                    this.owner.controller.registerCallback(callback);
                // The listener map has weak keys, so listeners that were garbage-collected are no
                // longer in keySet.
                for (ControllerListener listener : this.owner.listeners.keySet())
                    if (listener != null)
                        listener.onControllerAvailable(this.owner.controller);
            }
        } catch (Throwable t) {
            // disconnect the browser on failure
            this.owner.browser.disconnect();
        }
    }

    // when suspended from the service, unset the activity's media controller
    @Override
    public final void onConnectionSuspended() {
        // owner.controller itself is left set; only the activity's reference is removed.
        MediaControllerCompat.setMediaController(this.owner.activity, null);

        synchronized (this.owner) {
            for (ControllerListener listener : this.owner.listeners.keySet()) {
            }
        }
    }

    @Override
    public final void onConnectionFailed() {
    }
};
