/*
 * Re-exports the R.anim ids of the push and pop slide animations under fixed names in Anim, so
 * other code uses them through this holder; neither class can be instantiated.
 */
package com.obnomex;

import de.wr.epaper.android.R;

/**
 * Resources of the library's UI parts.
 */
public final class UiResources {

    /**
     * Slide animations of the navigation view container: push shows a deeper view, pop goes back.
     */
    public static final class Anim {
        /**
         * Run together with popOut when going back, while pushIn and pushOut run when a deeper
         * view is shown.
         */
        public static final int popIn = R.anim.pop_in;
        public static final int popOut = R.anim.pop_out;
        public static final int pushIn = R.anim.push_in;
        public static final int pushOut = R.anim.push_out;

        private Anim() {
        }
    }

    private UiResources() {
    }
}
