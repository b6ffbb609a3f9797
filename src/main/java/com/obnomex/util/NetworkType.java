/*
 * Connection kinds; NetworkMonitor.typeName depends on this declaration order.
 */
package com.obnomex.util;

public enum NetworkType {
    NONE,
    MOBILE,
    WIFI,
    ETHERNET,
    BLUETOOTH,
    OTHER
}
