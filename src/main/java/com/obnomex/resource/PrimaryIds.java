package com.obnomex.resource;

import de.wr.epaper.android.R;

/**
 * Boolean switches of the reader and of the topic monitor.
 */
public final class PrimaryIds {
    /** Whether the reader shows its page controls overlay. */
    public static final int firstId = R.bool.readerOverlayEnabled;
    public static final int isTablet = R.bool.isTablet;
    public static final int portraitFitWidthOnly = R.bool.portraitFitWidthOnly;
    /** Whether the topic list starts in selection mode. */
    public static final int thirdId = R.bool.topicListSelectMode;

    private PrimaryIds() {
    }
}
