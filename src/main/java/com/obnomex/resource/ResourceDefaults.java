package com.obnomex.resource;

import de.wr.epaper.android.R;

/**
 * Default values of the message dialog settings.
 */
public final class ResourceDefaults {
    /** Layout of the hello and in-app message dialogs until the app sets its own; 0 would turn them off. */
    public static final int DEFAULT_VALUE = R.layout.inapp_message_dialog;

    private ResourceDefaults() {
    }
}
