/*
 * Re-exports the issueUpdateOptions array id from the app's R class.
 */
package com.obnomex.resource;

import de.wr.epaper.android.R;

/**
 * Array resources.
 */
public final class ArrayIds {
    public static final int issueUpdateOptions = R.array.issueUpdateOptions;

    private ArrayIds() {
    }
}
