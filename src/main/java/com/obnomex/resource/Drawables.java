/*
 * Re-exports drawable ids from the app's R class under camel-case names: item backgrounds for
 * normal and downloaded entries, more icons for loaded and not loaded, next and previous
 * navigation icons, and a page placeholder.
 */
package com.obnomex.resource;

import de.wr.epaper.android.R;

/**
 * Drawables of the reader and of the issue list.
 */
public final class Drawables {
    public static final int itemBackground = R.drawable.item_background;
    public static final int itemBackgroundDownloaded = R.drawable.item_background_downloaded;
    public static final int moreLoaded = R.drawable.more_loaded;
    public static final int moreNotLoaded = R.drawable.more_not_loaded;
    public static final int navIconNext = R.drawable.nav_icon_next;
    public static final int navIconPrevious = R.drawable.nav_icon_previous;
    public static final int pagePlaceholder = R.drawable.page_placeholder;

    private Drawables() {
    }
}
