/*
 * Fixes the app's settings through overrides: fixed primary and secondary product ids,
 * subscriptions, promo and splash on, region sorting off.
 */
package com.obnomex.munchenmerkur;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.tmgs.FilterButton;
import com.obnomex.p4p.tmgs.TmgsSearchFragment;

public class CloneApp extends MMApp {

    @Override
    protected final boolean handleFragmentResult(final Fragment fragment,
                                                 final int buttonID) {
        // Handles a result only from the search fragment when the pressed button is the filter
        // button; anything else returns false.
        return (fragment instanceof TmgsSearchFragment && (buttonID == FilterButton.FILTER_ID));
    }

    @Override
    public final boolean getAvailableSubscriptions() {
        return true;
    }

    @Override
    public final String getPrimaryProductId() {
        return "20696";
    }

    @Override
    public final String getSecondaryProductId() {
        return "20697";
    }

    @Override
    public final boolean shouldSortRegions() {
        return false;
    }

    @Override
    public final boolean shouldShowPromo() {
        return true;
    }

    @Override
    protected final boolean shouldShowSplash() {
        return true;
    }
}
