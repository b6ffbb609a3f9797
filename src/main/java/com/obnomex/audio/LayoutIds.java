package com.obnomex.audio;

import de.wr.epaper.android.R;

/**
 * Fixed resource id values, and the array resources of the audio player.
 */
public final class LayoutIds {
    public static final int firstLayoutId = 2130903053;

    public static final int secondLayoutId = 2130903055;

    /** Labels of the playback speeds (the resource at secondLayoutId). */
    public static final int playbackSpeedLabels = R.array.playbackSpeedLabels;
}
