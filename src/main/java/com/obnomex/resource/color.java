package com.obnomex.resource;

import de.wr.epaper.android.R;

/**
 * Background colours of the in-app message pages.
 */
public final class color {
    public static final int inapp_message_alternate_background = R.color.inapp_message_alternate_background;
    public static final int inapp_message_background = R.color.inapp_message_background;

    private color() {
    }
}
