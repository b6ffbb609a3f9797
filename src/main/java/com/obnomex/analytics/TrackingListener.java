/*
 * Marker interface with no methods, collected by TrackingManager.addListener.
 */
package com.obnomex.analytics;

public interface TrackingListener {
}
