/*
 * Strategy that NetworkMonitor consults to decide whether a network type, optionally with its
 * NetworkInfo, counts as online.
 */
package com.obnomex.util;

import android.net.NetworkInfo;

public interface NetworkPolicy {
    boolean isConnected(NetworkType networkType);

    boolean isConnectedWithInfo(NetworkType networkType, NetworkInfo networkInfo);
}
