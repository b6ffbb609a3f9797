package com.obnomex.resource;

import de.wr.epaper.android.R;

/**
 * Page sizes of the topic monitor queries.
 */
public final class IntegerIds {
    public static final int defaultLimit = R.integer.defaultLimit;
    public static final int searchLimit = R.integer.searchLimit;

    private IntegerIds() {
    }
}
