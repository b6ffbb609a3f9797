package com.obnomex.audio;

import de.wr.epaper.android.R;

/**
 * Fixed resource id values, and the array and layout resources of the audio player.
 */
public final class LayoutIds {
    public static final int firstLayoutId = 2130903053;

    public static final int secondLayoutId = 2130903055;

    /** Labels of the playback speeds (the resource at secondLayoutId). */
    public static final int playbackSpeedLabels = R.array.playbackSpeedLabels;

    public static final int activityFullPlayer = R.layout.activity_full_player;
    public static final int dialogMobileData = R.layout.dialog_mobile_data;
    public static final int dialogPlaybackSpeed = R.layout.dialog_playback_speed;
    public static final int fragmentPlayerControls = R.layout.fragment_player_controls;
    public static final int fragmentPlayerInfo = R.layout.fragment_player_info;
}
