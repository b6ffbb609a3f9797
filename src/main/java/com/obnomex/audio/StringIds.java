package com.obnomex.audio;

import de.wr.epaper.android.R;

/**
 * Fixed resource id values, and the texts and tint of the audio player and its error dialog.
 */
public final class StringIds {
    public static final int firstStringId = 2131099842;
    public static final int secondStringId = 2131099849;

    /** Id of the media browser root (the resource at firstStringId). */
    public static final int browserRoot = R.string.browserRoot;

    /** Tint of the play button while the player reports an error (a colour, the resource at ColorIds.secondColorId). */
    public static final int errorTint = R.color.errorTint;

    public static final int actionPrevious = R.string.actionPrevious;
    /** Label of the pause action (the resource at secondStringId). */
    public static final int actionPause = R.string.actionPause;
    public static final int actionPlay = R.string.actionPlay;
    public static final int actionNext = R.string.actionNext;

    public static final int errorDialogTitle = R.string.errorDialogTitle;
    public static final int errorDialogMessage = R.string.errorDialogMessage;
    public static final int errorDialogOk = R.string.ok;
}
