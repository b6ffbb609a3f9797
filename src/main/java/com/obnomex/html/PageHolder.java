/*
 * Pager adapter that follows page changes and states and reports its current page.
 */
package com.obnomex.html;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.pdf.PageStateListener;

public interface PageHolder
        extends ViewPager.OnPageChangeListener, PageStateListener {

    int getCurrentPage();
}
