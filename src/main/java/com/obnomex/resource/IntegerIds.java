/*
 * Re-exports two integer resource ids; read them through Resources.getInteger to get the limit
 * values.
 */
package com.obnomex.resource;

import de.wr.epaper.android.R;

/**
 * Longest (defaultLimit) and shortest (searchLimit) phrase of the archive search and topic monitor.
 */
public final class IntegerIds {
    public static final int defaultLimit = R.integer.defaultLimit;
    public static final int searchLimit = R.integer.searchLimit;

    private IntegerIds() {
    }
}
