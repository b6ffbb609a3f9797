package com.obnomex.audio;

import de.wr.epaper.android.R;

/**
 * Layouts of the audio player screens.
 */
public final class LayoutIds2 {
    public static final int activityFullPlayer = R.layout.activity_full_player;
    public static final int dialogMobileData = R.layout.dialog_mobile_data;
    public static final int dialogPlaybackSpeed = R.layout.dialog_playback_speed;
    public static final int fragmentPlayerControls = R.layout.fragment_player_controls;
    public static final int fragmentPlayerInfo = R.layout.fragment_player_info;

    private LayoutIds2() {
    }
}
