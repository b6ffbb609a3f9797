/*
 * Re-exports the two full-screen dialog layout ids from the app's R class, under names that differ
 * from the resource names.
 */
package com.obnomex.resource;

import de.wr.epaper.android.R;

/**
 * The full-screen layouts of the hello and in-app message dialogs.
 */
public final class LayoutIds {
    public static final int helloMessagesFullscreen = R.layout.hello_message_dialog_fullscreen;
    public static final int inappMessagesFullscreen = R.layout.in_app_message_dialog_fullscreen;

    private LayoutIds() {
    }
}
