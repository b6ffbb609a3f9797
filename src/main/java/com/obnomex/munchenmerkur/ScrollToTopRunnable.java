/*
 * Scrolls the home screen's scroll view back to its top; HomeFragment posts it in landscape.
 */
package com.obnomex.munchenmerkur;

import android.view.View;

final class ScrollToTopRunnable implements Runnable {
    final HomeFragment fragment;

    ScrollToTopRunnable(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.scrollView.fullScroll(View.FOCUS_UP);
    }
}
