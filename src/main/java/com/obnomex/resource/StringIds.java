package com.obnomex.resource;

import de.wr.epaper.android.R;

/**
 * Dialog themes of the message and positioned dialogs.
 */
public final class StringIds {
    /** Theme of the positioned popup dialogs. */
    public static final int messageId = R.style.Theme_PositionedDialog;
    /** Theme of the hello and in-app message dialogs. */
    public static final int titleId = R.style.Theme_InappMessageDialog;

    private StringIds() {
    }
}
