/*
 * Abstract supplier that subclasses implement to return a page view and the item count.
 */
package com.obnomex.uilib;

import android.view.View;

public abstract class FlowAdapter {
    public abstract View getView();

    public abstract int getCount();
}
