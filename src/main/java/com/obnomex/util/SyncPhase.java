/*
 * Declares the named phase constants; no behavior is attached to them here.
 */
package com.obnomex.util;

public enum SyncPhase {
    CALCULATING,
    COPY,
    DELETE,
    DONE,
    REVERT,
    CANCELED,
    CANCELED_DIRTY
}
