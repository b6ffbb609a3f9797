package com.obnomex.munchenmerkur.views;

/**
 * Interface definition for a callback to be invoked for all reveal events that occurs on a
 * {@link SwipeRevealLayout}.
 */
public interface RevealCallback {
}
