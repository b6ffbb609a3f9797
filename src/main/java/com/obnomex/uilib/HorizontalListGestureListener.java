/*
 * Turns gestures on the horizontal list into pressed-state feedback, scrolling, flinging and item
 * callbacks. Each handler walks the list's current children. onDown, onFling, onScroll and
 * onSingleTapUp set or clear their pressed state. The tap and long-press handlers find the child
 * under the touch and report its adapter position. onScroll shifts the shared scrollPosition under
 * the list's lock and lays out the children again, and isScrolling records whether a drag is under
 * way.
 */
package com.obnomex.uilib;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

    final class HorizontalListGestureListener extends GestureDetector.SimpleOnGestureListener {
        final HorizontalListView list;

        HorizontalListGestureListener(HorizontalListView view) {
            super();
            this.list = view;
        }

        /**
         * Compares the event's raw screen coordinates with the view's rectangle on screen, so the
         * list's scroll and its parents' offsets need no separate handling.
         */
        private static boolean isTouchInView(MotionEvent motionEvent, View view) {
            Rect rect = new Rect();
            int[] iArr = new int[2];
            view.getLocationOnScreen(iArr);
            rect.set(iArr[0], iArr[1], iArr[0] + view.getWidth(), view.getHeight() + iArr[1]);
            return rect.contains((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
        }

        /**
         * Presses whichever child lies under the finger and returns the list's stopFling result as
         * whether the down event is consumed.
         */
        @Override
        public final boolean onDown(MotionEvent e) {
            list.isScrolling = false;

            int i = 0;
            for(int j = list.getChildCount(); i < j; i++) {
                View view = list.getChildAt(i);
                view.setPressed(isTouchInView(e, view));
            }

            return list.stopFling();
        }

        /**
         * Clears pressed state and leaves the motion to the list's fling, which receives only the
         * horizontal velocity.
         */
        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            int i = 0;
            for(int j = list.getChildCount(); i < j; i++) {
                View view = list.getChildAt(i);
                view.setPressed(false);
            }
            return list.fling(velocityX);
        }

        /**
         * Only the first child under the touch gets the callback, and nothing happens when no
         * long-click listener is set.
         */
        @Override
        public final void onLongPress(MotionEvent e) {

            if(list.onItemLongClickListener != null) {
                int i = 0;
                for(int j = list.getChildCount(); i < j; i++) {
                    View view = list.getChildAt(i);

                    if(!isTouchInView(e, view)) {
                        continue;
                    }

                    AdapterView.OnItemLongClickListener listener = list.onItemLongClickListener;
                    HorizontalListView list = this.list;
                    // The adapter position is leftIndex + 1 + child index; e.g. leftIndex
                    // 4 and child 2 give item 7.
                    listener.onItemLongClick(list, view, list.leftIndex + 1 + i, list.adapter.getItemId(list.leftIndex + 1 + i));
                    break;
                }
            }
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            int i = 0;
            for(int j = list.getChildCount(); i < j; i++) {
                View view = list.getChildAt(i);
                view.setPressed(false);
            }

            list.isScrolling = true;

            synchronized (list) {
                // distanceX is positive when the finger moves left, which moves scrollPosition toward
                // later items; fractions are dropped.
                list.scrollPosition += (int) distanceX;
                list.layoutChildren();
            }
            // scrollOffset mirrors scrollPosition after each scroll step.
            list.scrollOffset = list.scrollPosition;
            return true;
        }

        /**
         * Both the click and the selected listener may fire for the same child. The result is true
         * if either ran, and false when no child is under the touch.
         */
        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            boolean consumed = false;

            if(list.onItemClickListener != null || list.onItemSelectedListener != null) {
                int i = 0;
                for(int j = list.getChildCount(); i < j; i++) {
                    View view = list.getChildAt(i);

                    if(isTouchInView(e, view)) {

                        if(list.onItemClickListener != null) {
                            list.onItemClickListener.onItemClick(list, view, list.leftIndex + 1 + i, list.adapter.getItemId(list.leftIndex + 1 + i));
                            consumed = true;
                        }

                        if(list.onItemSelectedListener != null) {
                            list.onItemSelectedListener.onItemSelected(list, view, list.leftIndex + 1 + i, list.adapter.getItemId(list.leftIndex + 1 + i));
                            consumed = true;
                        }
                        break;
                    }
                }
            }

            return consumed;
        }

        /**
         * Reports the tap as unhandled; item callbacks come from onSingleTapConfirmed once the
         * detector rules out a double tap.
         */
        @Override
        public final boolean onSingleTapUp(MotionEvent e) {
            int i = 0;
            for(int j = list.getChildCount(); i < j; i++) {
                View view = list.getChildAt(i);
                view.setPressed(false);
            }
            return false;
        }
    }
