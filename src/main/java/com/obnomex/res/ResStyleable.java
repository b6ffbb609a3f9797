/*
 * Re-exports the DimenScaler styleable: the attribute array to pass when reading view attributes,
 * and the indices of its three entries in the array that reading returns.
 */
package com.obnomex.res;

import de.wr.epaper.android.R;

/**
 * Attributes of the dimension-scaled views.
 */
public final class ResStyleable {
    public static final int[] DimenScaler = R.styleable.DimenScaler;
    public static final int DimenScaler_dimenSource = R.styleable.DimenScaler_dimenSource;
    public static final int DimenScaler_scaleByWidthFlags = R.styleable.DimenScaler_scaleByWidthFlags;
    public static final int DimenScaler_scaleByHeightFlags = R.styleable.DimenScaler_scaleByHeightFlags;

    private ResStyleable() {
    }
}
