package com.obnomex.audio;

/**
 * Fixed resource id values.
 */
public final class StringIds {
    public static final int firstStringId = 2131099842;
    public static final int secondStringId = 2131099849;
}
