package com.obnomex.audio;

import de.wr.epaper.android.R;

/**
 * Texts of the audio player error dialog.
 */
public final class StringIds2 {
    public static final int errorDialogTitle = R.string.errorDialogTitle;
    public static final int errorDialogMessage = R.string.errorDialogMessage;
    public static final int errorDialogOk = R.string.ok;

    private StringIds2() {
    }
}
