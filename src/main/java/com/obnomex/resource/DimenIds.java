/*
 * Re-exports the popup's width and offset dimension ids from the app's R class.
 */
package com.obnomex.resource;

import de.wr.epaper.android.R;

/**
 * Dimensions of the topic folder popup.
 */
public final class DimenIds {
    public static final int topicPopupWidth = R.dimen.topicPopupWidth;
    public static final int topicPopupOffset = R.dimen.topicPopupOffset;

    private DimenIds() {
    }
}
