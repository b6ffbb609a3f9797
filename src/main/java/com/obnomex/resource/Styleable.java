package com.obnomex.resource;

import de.wr.epaper.android.R;

/**
 * Attributes of the custom font views.
 */
public final class Styleable {
    public static final int[] CustomFont = R.styleable.CustomFont;
    public static final int CustomFont_font = R.styleable.CustomFont_font;

    private Styleable() {
    }
}
