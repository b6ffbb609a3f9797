package com.obnomex.audio;

/**
 * Fixed resource id values.
 */
public final class LayoutIds {
    public static final int firstLayoutId = 2130903053;

    public static final int secondLayoutId = 2130903055;
}
