/*
 * Route callback for a CastController. It acts only on routes that support remote playback and
 * ignores all others. Selecting such a route stores it and opens a RemotePlaybackClient for it.
 */
package com.obnomex.audio;

import android.util.Log;

import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.RemotePlaybackClient;

final class RouteCallback extends MediaRouter.Callback {

    final CastController owner;

    RouteCallback(CastController castController) {
        super();
        this.owner = castController;
    }

    @Override
    public final void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
        Log.d(CastHelper.TAG, "onRouteSelected: route=" + route);
        if (route.supportsControlCategory("android.media.intent.category.REMOTE_PLAYBACK")) {
            this.owner.selectedRoute = route;
            // The client is built on the activity's base context, not the activity itself.
            this.owner.routePlayer = new RemotePlaybackClient(this.owner.activity.getBaseContext(),
                    this.owner.selectedRoute);
        }
    }

    @Override
    public final void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
        Log.d(CastHelper.TAG, "onRouteUnselected: route=" + route);
        if (route.supportsControlCategory("android.media.intent.category.REMOTE_PLAYBACK")) {
            // The client is released only when both a route and a client are held.
            if (this.owner.selectedRoute != null && this.owner.routePlayer != null) {
                this.owner.routePlayer.release();
                this.owner.routePlayer = null;
            }
            // selectedRoute keeps the route just unselected, so it stays non-null afterwards.
            this.owner.selectedRoute = route;
        }
    }
};
