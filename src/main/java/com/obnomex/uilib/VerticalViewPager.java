package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Pages scroll and swipe vertically: every page is re-placed on the Y axis and touch coordinates
 * are swapped between the axes.
 */
public class VerticalViewPager extends ViewPager {
	private int scrollFlag = 0;

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPageTransformer(true, new VerticalPageTransformer());
		setOverScrollMode(OVER_SCROLL_NEVER);;
	} 
	
	private class VerticalPageTransformer implements
	ViewPager.PageTransformer {

		/**
		 * position is the page offset in page widths, 0 for the current page; pages outside [-1,1]
		 * are hidden.
		 */
		public void transformPage(View view, float position) {

			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 1) { // [-1,1]
				view.setAlpha(1);

				// Counteract the default slide transition
				view.setTranslationX(view.getWidth() * -position);

				// set Y position to swipe in from top
				float yPosition = position * view.getHeight();
				// For example, a 1000 px tall page at position -0.5 sits 500 px above the top.
				view.setTranslationY(yPosition);

			} else { // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
		}
	}
     
    /**
     * Maps Y onto X and X onto Y, scaled by the view's size, and changes the event in place;
     * calling it twice restores the original point.
     */
    private MotionEvent swapAxes(MotionEvent event) {
        float width = getWidth();
        float height = getHeight();

        float swappedX = (event.getY() / height) * width;
        float swappedY = (event.getX() / width) * height;

        event.setLocation(swappedX, swappedY);

        return event;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapAxes(ev));
        // The second swap returns the event to its own coordinates, since children receive this
        // same event object after interception.
        swapAxes(ev); // return touch coordinates to original reference frame for any child views
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	return super.onTouchEvent(swapAxes(ev));
    }
}
