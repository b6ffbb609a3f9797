package com.obnomex.audio;

/**
 * Fixed resource id values.
 */
public final class ColorIds {
    public static final int firstColorId = 2131034117;

    public static final int secondColorId = 2131034118;
}
