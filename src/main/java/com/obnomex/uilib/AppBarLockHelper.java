/*
 * Lets an app bar inside a CoordinatorLayout be locked against drags on its own area. attach
 * installs a new behavior on the bar's layout params and registers the helper as that behavior's
 * drag callback; from then on, canDrag answers with the flag that setDragEnabled sets. attach
 * returns null when the bar or its params are missing, or when setup throws.
 */
package com.obnomex.uilib;

import com.google.android.material.appbar.AppBarLayout;

public final class AppBarLockHelper extends AppBarLayout.Behavior.DragCallback {
    protected AppBarLayout appBarLayout;

    protected boolean dragEnabled = true;

    private AppBarLockHelper(AppBarLayout appBarLayout) {
        this.appBarLayout = appBarLayout;
    }

    public static AppBarLockHelper attach(AppBarLayout appBarLayout) {
        try {
            if(appBarLayout != null && appBarLayout.getLayoutParams() != null) {
                AppBarLockHelper appBarLockHelper = new AppBarLockHelper(appBarLayout);
                // A ClassCastException here, when the params aren't CoordinatorLayout params, ends
                // in the null return below.
                androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams coordinatorLayoutParams = (androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
                AppBarLayout.Behavior appBarLayoutBehavior = new FixAppBarLayoutBehavior();
                appBarLayoutBehavior.setDragCallback(appBarLockHelper);
                coordinatorLayoutParams.setBehavior(appBarLayoutBehavior);
                return appBarLockHelper;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public final void setDragEnabled(boolean dragEnabled, boolean livePropagation) {
        this.dragEnabled = dragEnabled;
        // Either setting also expands the bar fully.
        appBarLayout.setExpanded(true);
    }

    // dragging is refused while the helper is locked
    @Override
    public final boolean canDrag(AppBarLayout appBarLayout) {
        return dragEnabled;
    }
}
