/*
 * Gathers the reader's dimension ids from the app's R class under fixed names. The values are
 * resource ids, not sizes, and have to be resolved through Resources to get pixels.
 */
package com.obnomex.resource;

import de.wr.epaper.android.R;

/**
 * Dimensions of the PDF reader.
 */
public final class Dimens {
    public static final int galleryBottomInset = R.dimen.galleryBottomInset;
    public static final int galleryIconPadding = R.dimen.galleryIconPadding;
    public static final int galleryTopInset = R.dimen.galleryTopInset;
    public static final int maxPageGap = R.dimen.maxPageGap;
    public static final int minPageGap = R.dimen.minPageGap;
    public static final int pageGapLarge = R.dimen.pageGapLarge;
    public static final int toolbarHeight = R.dimen.toolbarHeight;
    public static final int toolbarHeightLarge = R.dimen.toolbarHeightLarge;
    public static final int toolbarShadowHeight = R.dimen.toolbarShadowHeight;

    private Dimens() {
    }
}
