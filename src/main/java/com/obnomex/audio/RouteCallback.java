package com.obnomex.audio;

import android.util.Log;

import androidx.mediarouter.media.aa;
import androidx.mediarouter.media.ao;
import androidx.mediarouter.media.ca;
import androidx.mediarouter.media.z;

/**
 * Tracks remote-playback route selection for its CastController.
 */
final class RouteCallback extends aa {

    final CastController owner;

    RouteCallback(CastController castController) {
        super();
        this.owner = castController;
    }

    @Override
    public final void a(ao route) {
        Log.d(CastHelper.TAG, "onRouteSelected: route=" + route);
        // Only routes supporting remote playback replace the selection; others are ignored.
        if (route.a("android.media.intent.category.REMOTE_PLAYBACK")) {
            this.owner.selectedRoute = route;
            this.owner.routePlayer = new ca(this.owner.activity.getBaseContext(),
                    this.owner.selectedRoute);
        }
    }

    @Override
    public final void a(z router, ao route, int reason) {
        Log.d(CastHelper.TAG, "onRouteUnselected: route=" + route);
        if (route.a("android.media.intent.category.REMOTE_PLAYBACK")) {
            // The route player is released only when both a route and a player exist.
            if (this.owner.selectedRoute != null && this.owner.routePlayer != null) {
                this.owner.routePlayer.a();
                this.owner.routePlayer = null;
            }
            this.owner.selectedRoute = route;
        }
    }
};
