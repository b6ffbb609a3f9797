/*
 * Single-method contract that reports whether something is currently available.
 */
package com.obnomex.base;

public interface AvailabilityCheck {
    public boolean isAvailable();
}
