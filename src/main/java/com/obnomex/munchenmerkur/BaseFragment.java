/*
 * Turns the fragment lifecycle into three overridable hooks that do nothing by default.
 * restoreState gets the same Bundle onCreate received, after the super call. saveState writes into
 * the outgoing Bundle after the superclass has written its own. resizeSupplementCovers follows
 * onConfigurationChanged.
 */
package com.obnomex.munchenmerkur;

import android.content.res.Configuration;
import android.os.Bundle;

import com.obnomex.base.P4PFragment;

/**
 * Base of the screens the main activity shows. Subclasses keep their own state through
 * restoreState/saveState and adjust size-dependent views in resizeSupplementCovers, which runs on
 * every configuration change.
 */
public class BaseFragment extends P4PFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resizeSupplementCovers();
    }

    /**
     * inState is null on a fresh start.
     */
    public void restoreState(Bundle inState) {
    }

    /**
     * Values written here come back to restoreState when the fragment is recreated.
     */
    public void saveState(Bundle outState) {
    }

    /**
     * Cover sizes come from orientation dependent dimensions.
     */
    public void resizeSupplementCovers() {
    }
}
