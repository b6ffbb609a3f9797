/*
 * Re-exports the selectedBackground colour id from the app's R class.
 */
package com.obnomex.resource;

import de.wr.epaper.android.R;

/**
 * Colour resources of the reader.
 */
public final class Colors {
    public static final int selectedBackground = R.color.selectedBackground;

    private Colors() {
    }
}
