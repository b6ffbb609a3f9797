/*
 * Two static lists link shadowed sessions and controllers. A session joins when its callback is
 * set and leaves on release, and each controller joins when it is constructed. A controller is
 * matched to its session by comparing the binder object inside their tokens by identity. Transport
 * controls and media buttons become callback calls posted to the session's handler. setMetadata
 * stores the metadata and fires the metadata callback of every matching controller, and the
 * resetter empties both lists between tests.
 */
package com.obnomex.munchenmerkur;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * What Android offers and Robolectric lacks: the system's media session service, which joins a
 * MediaSession to the MediaControllers made from its token. Robolectric's session and controller
 * reach no such service (its controllers only hold what a test sets). Here, in one process: what
 * a controller's transport controls or media button ask reaches the session's callback on the
 * session's handler, and the metadata the session sets reaches its controllers (getMetadata and
 * their callbacks). The playback state needs nothing of this: the compat library sends it
 * through its own binder.
 */
final class ShadowMediaSessions {

    /**
     * Sessions that have set a callback and are not released; only these receive controller calls.
     */
    private static final List<Session> sessions = new ArrayList<>();
    /**
     * Every controller built while the shadow is active; none is removed before the reset.
     */
    private static final List<MediaController> controllers = new ArrayList<>();

    private ShadowMediaSessions() {
    }

    /** The session whose token the controller was made from, or null. */
    private static Session sessionOf(MediaController controller) {
        // Tokens of one session share one binder object, so identity of mBinder identifies the
        // session. The result is null for a controller whose session never set a callback or has
        // been released.
        Object binder = ReflectionHelpers.getField(controller.getSessionToken(), "mBinder");
        for (Session s : sessions) {
            if (ReflectionHelpers.getField(s.real.getSessionToken(), "mBinder") == binder) {
                return s;
            }
        }
        return null;
    }

    /** Runs the session's callback on the session's handler, as the system's service does. */
    private static void call(MediaController controller, CallbackCall call) {
        Session s = sessionOf(controller);
        if (s != null && s.callback != null) {
            MediaSession.Callback callback = s.callback;
            // The call is posted rather than made directly, so it runs later on the session's
            // handler. The callback is taken now, so a later setCallback does not redirect this
            // call. Calls with no session or no callback are dropped silently.
            s.handler.post(() -> call.on(callback));
        }
    }

    private interface CallbackCall {
        void on(MediaSession.Callback callback);
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        MediaSession real;
        /**
         * The callback, handler and metadata as last set; the metadata is served to controllers.
         */
        MediaSession.Callback callback;
        Handler handler;
        MediaMetadata metadata;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // Registers the session only once, even when the callback is set again.
            if (!sessions.contains(this)) {
                sessions.add(this);
            }
            this.callback = callback;
            // Without a handler, callbacks run on the calling thread's looper, or on the main
            // looper if that thread has none.
            this.handler = handler != null ? handler : new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
            // The real method still runs, with the handler exactly as given.
            reflector(SessionReflector.class, real).setCallback(callback, handler);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            reflector(SessionReflector.class, real).setMetadata(metadata);
            // A copy of the list is iterated, so a controller created inside a metadata callback
            // does not disturb the loop.
            for (MediaController c : new ArrayList<>(controllers)) {
                if (sessionOf(c) == this) {
                    ((ShadowMediaController) Shadow.extract(c)).executeOnMetadataChanged(metadata);
                }
            }
        }

        /**
         * Robolectric calls this between tests; the lists are static and would otherwise hold the
         * previous test's objects.
         */
        @Resetter
        public static void reset() {
            sessions.clear();
            controllers.clear();
            ShadowMediaSession.reset();
        }

        @Implementation
        protected void release() {
            // A released session no longer receives calls, and its controllers fall back to the
            // superclass's metadata.
            sessions.remove(this);
            reflector(SessionReflector.class, real).release();
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void setMetadata(MediaMetadata metadata);

        @Direct
        void release();
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        MediaController real;

        @Implementation
        @Override
        protected void __constructor__(android.content.Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            // The controller is registered after the superclass constructor has run, so later
            // setMetadata calls reach it.
            controllers.add(real);
        }

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            Session s = sessionOf(real);
            // The session's metadata comes first; a controller without a joined session gets what
            // the test set on it.
            return s != null ? s.metadata : super.getMetadata();
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent event) {
            // The key event is wrapped in a media-button intent, the form onMediaButtonEvent
            // takes, and the press is reported handled whether or not a session receives it.
            Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event);
            call(real, callback -> callback.onMediaButtonEvent(button));
            return true;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Transport {
        @RealObject
        MediaController.TransportControls real;

        private MediaController controller() {
            // TransportControls is an inner class of MediaController, so its outer instance sits
            // in the synthetic this$0 field.
            return ReflectionHelpers.getField(real, "this$0");
        }

        @Implementation
        protected void play() {
            // Each control becomes the matching callback method, run on the session's handler.
            call(controller(), MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            call(controller(), callback -> callback.onPlayFromMediaId(mediaId, extras));
        }

        @Implementation
        protected void pause() {
            call(controller(), MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop() {
            call(controller(), MediaSession.Callback::onStop);
        }
    }
}
