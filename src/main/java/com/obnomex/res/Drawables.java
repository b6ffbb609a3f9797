/*
 * Re-exports the placeholder drawable id of the app's R class under a fixed name for renderer
 * code.
 */
package com.obnomex.res;

import de.wr.epaper.android.R;

/**
 * Drawables of the page renderer.
 */
public final class Drawables {
    public static final int mediaPlaceholder = R.drawable.media_placeholder;

    private Drawables() {
    }
}
