package com.obnomex.audio;

import de.wr.epaper.android.R;

/**
 * Fixed resource id values, and the colour and switch resources of the audio player.
 */
public final class ColorIds {
    public static final int firstColorId = 2131034117;

    public static final int secondColorId = 2131034118;

    /** Accent colour of the player notification (the resource at firstColorId). */
    public static final int notificationColor = R.color.notificationColor;

    /** Whether the playback speed dialog is shown as a bottom sheet. */
    public static final int speedDialogAsBottomSheet = R.bool.speedDialogAsBottomSheet;

    /** Whether the mobile data dialog is shown as a bottom sheet. */
    public static final int mobileDataDialogAsBottomSheet = R.bool.mobileDataDialogAsBottomSheet;
}
