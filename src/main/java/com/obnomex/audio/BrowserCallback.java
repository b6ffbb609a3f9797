package com.obnomex.audio;

import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

/**
 * Relays media browser connection events to its CastController.
 */
final class BrowserCallback extends android.support.v4.media.b_2 {

    final CastController owner;

    BrowserCallback(CastController castController) {
        super();
        owner = castController;
    }

    // when connected to the service, connect media controller
    @Override
    public final void a() {
        try {
            // The session token from the service is needed to build the controller.
            MediaSessionCompat.Token token = this.owner.browser.c();
            this.owner.controller = new MediaControllerCompat(this.owner.activity, token);
            MediaControllerCompat.a(this.owner.activity, this.owner.controller);
            // Locked so the callback and listener lists cannot change while being registered.
            synchronized (this.owner) {
                for (android.support.v4.media.session.g callback : this.owner.controllerCallbacks)
                    this.owner.controller.a(callback);
                for (ControllerListener listener : this.owner.listeners.keySet())
                    if (listener != null)
                        listener.onControllerAvailable(this.owner.controller);
            }
        } catch (Throwable t) {
            // disconnect the browser on failure
            this.owner.browser.b();
        }
    }

    // when suspended from the service, unset the activity's media controller
    @Override
    public final void b() {
        // The activity no longer points to a controller whose session is gone.
        MediaControllerCompat.a(this.owner.activity, null);

        synchronized (this.owner) {
            for (ControllerListener listener : this.owner.listeners.keySet()) {
            }
        }
    }

    @Override
    public final void c() {
    }
};
