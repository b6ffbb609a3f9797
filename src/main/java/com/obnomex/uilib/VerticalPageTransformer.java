/*
 * Page transformer that makes a ViewPager's pages move vertically.
 */
package com.obnomex.uilib;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

final class VerticalPageTransformer implements ViewPager.PageTransformer {
    final VerticalViewPager pager;

    private VerticalPageTransformer(VerticalViewPager pager) {
        super();
        this.pager = pager;
    }

    /**
     * The byte argument is unused; this package-private constructor lets other classes in the
     * package reach the private one.
     */
    VerticalPageTransformer(VerticalViewPager pager, byte b) {
        this(pager);
    }

    @Override
    public final void transformPage(View page, float position) {
        if(position < -1) {
            page.setAlpha(0f);
        } else if(position <= 1f) {
            View view = page;
            view.setAlpha(1f);
            // Cancels the pager's horizontal offset and moves the page vertically instead.
            // Position 0.5 shifts the page half a width left and half a height down.
            view.setTranslationX(page.getWidth() * -position);
            view.setTranslationY(position * page.getHeight());
        } else {
            page.setAlpha(0f);
        }
    }
}
