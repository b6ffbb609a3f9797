/*
 * Wraps both touch entry points of ViewPager so that an IllegalArgumentException raised inside
 * them is caught and the event is reported as not taken.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that survives the "pointerIndex out of range" IllegalArgumentException the support
 * ViewPager throws when a multi-touch gesture (e.g. pinch zoom in a page) ends in it; such
 * events are dropped instead of crashing.
 */
public class FixedViewPager extends ViewPager {

    public FixedViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException error) {
            // Not intercepting leaves the event with the child that is receiving it, so a caught
            // failure cannot hand the gesture to the pager.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException error) {
            // False reports the event as not consumed; on an ACTION_DOWN this means no further
            // events of that gesture come here.
            return false;
        }
    }
}
