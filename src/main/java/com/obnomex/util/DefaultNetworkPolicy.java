/*
 * Network policy that counts any network type other than NONE as connected; the variant that takes
 * info ignores the NetworkInfo and gives the same answer.
 */
package com.obnomex.util;

import android.net.NetworkInfo;

final class DefaultNetworkPolicy implements NetworkPolicy {
    final NetworkMonitor monitor;

    DefaultNetworkPolicy(NetworkMonitor nm) {
        this.monitor = nm;
    }

    @Override
    public final boolean isConnected(NetworkType networkType) {
        return networkType != NetworkType.NONE;
    }

    @Override
    public final boolean isConnectedWithInfo(NetworkType networkType, NetworkInfo networkInfo) {
        return isConnected(networkType);
    }
}
