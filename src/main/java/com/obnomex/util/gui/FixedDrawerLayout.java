/*
 * Drawer layout that can still intercept multi-touch gestures after interception has been
 * disallowed. It records the latest disallow request to know when this applies.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

public class FixedDrawerLayout extends DrawerLayout {

    private boolean disallowIntercept = false;

    public FixedDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With two or more pointers while a disallow is in force, interception is re-enabled for
        // this one dispatch. The disallow is then restored for the rest of the gesture.
        if(ev.getPointerCount()>1 && disallowIntercept){
            requestDisallowInterceptTouchEvent(false);
            boolean handled = super.dispatchTouchEvent(ev);
            requestDisallowInterceptTouchEvent(true);
            return handled;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        // Recorded before passing the request on, so dispatchTouchEvent sees the current request,
        // including its own temporary calls.
        this.disallowIntercept = disallow;
        super.requestDisallowInterceptTouchEvent(disallow);
    }
}
