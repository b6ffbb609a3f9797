/*
 * Exposes the app's dimenScalerSource array id, so scaler code reads it through this class instead
 * of R directly.
 */
package com.obnomex.res;

import de.wr.epaper.android.R;

/**
 * Array resources of the dimension scaler.
 */
public final class ResArray {
    /** Source screen sizes (portrait width, height, landscape width, height); empty means no scaling. */
    public static final int dimenScalerSource = R.array.dimenScalerSource;

    private ResArray() {
    }
}
