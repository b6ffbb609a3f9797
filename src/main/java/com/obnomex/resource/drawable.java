/*
 * Re-exports three R.drawable ids of the app module under their own names, one per tab position.
 */
package com.obnomex.resource;

import de.wr.epaper.android.R;

/**
 * Tab backgrounds of the message dialog pages.
 */
public final class drawable {
    public static final int page_tab_first = R.drawable.page_tab_first;
    public static final int page_tab_last = R.drawable.page_tab_last;
    public static final int page_tab_middle = R.drawable.page_tab_middle;

    private drawable() {
    }
}
