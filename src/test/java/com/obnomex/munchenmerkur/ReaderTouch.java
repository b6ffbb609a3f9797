/*
 * Builds touch event sequences by hand and feeds them to an activity's dispatchTouchEvent,
 * advancing frames between moves so the gesture handlers see time pass. Every event of a gesture
 * carries the same down time, as Android expects, and each gesture ends with a settling period. A
 * pixel counter reads a screenshot to tell whether print is visible.
 */
package com.obnomex.munchenmerkur;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

/**
 * Finger gestures on the reader's window (swipe, double tap, pinch) as the touch screen delivers
 * them, and how much print the screen shows.
 */
final class ReaderTouch {

    private ReaderTouch() {
    }

    /** A finger moved across the window at height y, from x to toX, then lifted. */
    static void swipe(Activity activity, float x, float toX, float y) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 16 ms apart, step evenly from x to toX; from 280 to 40, each move goes 24 px
        // left.
        for (int i = 1; i <= 10; i++) {
            AppStart.frames(activity, 16);
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + (toX - x) * i / 10, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, y, 0));
        // Lets any fling or page snap finish before the caller inspects the reader.
        AppStart.frames(activity, 1000);
    }

    /** Two quick taps at x, y, and the window drawn while the page zooms. */
    static void doubleTap(Activity activity, float x, float y) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Each tap is down for 50 ms, and the second starts 100 ms after the first, close enough
        // together to be read as one double tap.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down + 100, down + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down + 100, down + 150, MotionEvent.ACTION_UP, x, y, 0));
        long end = System.currentTimeMillis() + 1000; // the zoom animates for 600 ms of the clock
        // Wall time, not uptime, bounds the loop, so it runs for a full second however many frames
        // that takes.
        while (System.currentTimeMillis() < end) {
            AppStart.frames(activity, 16);
        }
    }

    /** Two fingers at x, y, `from` apart to either side, spread until they are `to` apart. */
    static void pinch(Activity activity, float x, float y, float from, float to) {
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        // Encodes pointer index 1 in the action, so the pointer-down and pointer-up events name
        // the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        long down = SystemClock.uptimeMillis();
        // The first finger goes down alone with a count of 1, then the second joins; both start
        // from apart on either side of x.
        activity.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, fingers, 1, x, y, from));
        activity.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | second, fingers, 2, x, y, from));
        for (int i = 1; i <= 10; i++) {
            AppStart.frames(activity, 16);
            activity.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, fingers, 2, x, y, from + (to - from) * i / 10));
        }
        activity.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_UP | second, fingers, 2, x, y, to));
        activity.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, fingers, 1, x, y, to));
        AppStart.frames(activity, 1000);
    }

    private static MotionEvent event(long down, int action, MotionEvent.PointerProperties[] fingers, int count, float x, float y, float apart) {
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            at[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits left of x and finger 1 right, each apart away, so the span is twice
            // apart: a pinch from 40 to 100 widens it from 80 to 200.
            at[i].x = x + (i == 0 ? -apart : apart);
            at[i].y = y;
            at[i].pressure = 1;
            at[i].size = 1;
        }
        // No meta or button state, x and y precision of 1, and zero for the device id, edge flags,
        // source and flags.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The pixels of the window that are print (dark): none while no page is drawn. */
    static int ink(Activity activity) {
        Bitmap screen = AppStarter.screen(activity);
        int ink = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                int c = screen.getPixel(x, y);
                // A pixel is dark when its brightest channel is below 96, stricter than the 128 of
                // the page check in the issue test, so mid greys do not count.
                ink += Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c))) < 96 ? 1 : 0;
            }
        }
        return ink;
    }
}
