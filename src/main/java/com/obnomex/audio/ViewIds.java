package com.obnomex.audio;

import de.wr.epaper.android.R;

/**
 * Mirrors view ids from the generated R class, and the icons of the player notification actions.
 */
public final class ViewIds {
    public static final int firstViewId = R.id.cast_mini_peek;
    public static final int secondViewId = R.id.cast_mini_progress;
    public static final int thirdViewId = R.id.cast_mini_media_control;
    public static final int fourthViewId = R.id.cast_mini_expand;

    public static final int iconPrevious = R.drawable.icon_previous;
    public static final int iconPause = R.drawable.icon_pause;
    public static final int iconPlay = R.drawable.icon_play;
    public static final int iconNext = R.drawable.icon_next;
}
