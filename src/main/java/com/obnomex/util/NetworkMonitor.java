/*
 * Tracks connectivity through a process-wide BroadcastReceiver singleton. init stores the
 * application context and then builds the instance, whose constructor registers for connectivity
 * broadcasts and installs DefaultNetworkPolicy; until init runs, getInstance returns null. Queries
 * read the active NetworkInfo and map it to a NetworkType, and the online checks defer to the
 * policy. Each broadcast that is acted on is logged and posted on EventBus as
 * evNetworkMonitorStatusUpdate with the current type.
 */
package com.obnomex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnomex.events.EventBus;

public class NetworkMonitor extends BroadcastReceiver {
    private static Context appContext;
    private static NetworkMonitor instance;
    protected NetworkPolicy networkPolicy;

    protected NetworkMonitor() {
        // Relies on appContext having been set by init first.
        appContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        this.networkPolicy = new DefaultNetworkPolicy(this);
    }

    public static NetworkMonitor getInstance() {
        return instance;
    }

    private static NetworkType toNetworkType(NetworkInfo info) {
        // No info or a disconnected network maps to NONE; a connected network maps by its platform
        // type code, and any code not listed becomes OTHER.
        return (info == null || !info.isConnected()) ? NetworkType.NONE : info.getType() == 9 ? NetworkType.ETHERNET : info.getType() == 1 ? NetworkType.WIFI : info.getType() == 7 ? NetworkType.BLUETOOTH : info.getType() == 0 ? NetworkType.MOBILE : NetworkType.OTHER;
    }

    public static String typeName(NetworkType type) {
        // Switches on the ordinal, so these cases follow the declaration order in NetworkType;
        // reordering that enum changes the names returned.
        switch (type.ordinal()) {
            case 0:
                return "NONE";
            case 1:
                return "MOBILE";
            case 2:
                return "WIFI";
            case 3:
                return "ETHERNET";
            case 4:
                return "BLUETOOTH";
            default:
                return "OTHER";
        }
    }

    public static void init(Context context) {
        // Repeated calls keep the first context and instance, so calling init more than once is
        // harmless.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        if (instance == null) {
            instance = new NetworkMonitor();
        }
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) appContext.getSystemService("connectivity");
    }

    public final NetworkType getNetworkType() {
        return toNetworkType(getConnectivityManager().getActiveNetworkInfo());
    }

    public final boolean isOnline() {
        NetworkInfo activeNetworkInfo = getConnectivityManager().getActiveNetworkInfo();
        return this.networkPolicy.isConnected(toNetworkType(activeNetworkInfo));
    }

    public final boolean isOnlineWithInfo() {
        NetworkInfo activeNetworkInfo = getConnectivityManager().getActiveNetworkInfo();
        return this.networkPolicy.isConnectedWithInfo(toNetworkType(activeNetworkInfo), activeNetworkInfo);
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo activeNetworkInfo = getConnectivityManager().getActiveNetworkInfo();
                // Acts when there is no active network, when it is connected, or when the intent
                // flags no connectivity; an active network that is not connected, without that
                // flag, is ignored.
                if (activeNetworkInfo == null || activeNetworkInfo.isConnected() || intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    NetworkType networkType = getNetworkType();
                    FLog.info("NetworkMonitor", "NETWORK_STATUS_UPDATE: " + typeName(networkType));
                    EventBus.post("evNetworkMonitorStatusUpdate", networkType);
                    return;
                }
                return;
            }
            FLog.info("NetworkMonitor", "Invalid broadcast received: " + intent.getAction());
        } catch (Throwable th) {
            FLog.info("NetworkMonitor", "Error handling nm broadcast", th);
        }
    }
}
