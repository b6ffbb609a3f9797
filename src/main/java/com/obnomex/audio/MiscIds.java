/*
 * Holds one fixed integer constant.
 */
package com.obnomex.audio;

public final class MiscIds {
    public static final int firstMiscId = 2131361827;
}
