package com.obnomex.audio;

/**
 * Mirrors view ids from the generated R class.
 */
public final class ViewIds {
    public static final int firstViewId = R.id.cast_mini_peek;
    public static final int secondViewId = R.id.cast_mini_progress;
    public static final int thirdViewId = R.id.cast_mini_media_control;
    public static final int fourthViewId = R.id.cast_mini_expand;
}
