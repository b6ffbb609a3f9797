/*
 * Receives the media controller once a CastController has one.
 */
package com.obnomex.audio;

import android.support.v4.media.session.MediaControllerCompat;

public interface ControllerListener {

    void onControllerAvailable(MediaControllerCompat controller);
}
