/*
 * A single-method contract: while isBlocked returns true, every navigation is dropped.
 */
package com.obnomex.base;

/**
 * Tells a link client to swallow every navigation while it is blocked.
 */
public interface UrlLoadingFilter {
    public boolean isBlocked();
}
