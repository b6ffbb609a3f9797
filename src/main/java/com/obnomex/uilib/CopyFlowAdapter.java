/*
 * Abstract view supplier declaring a view factory, an item count and a view-type count.
 */
package com.obnomex.uilib;

import android.view.View;

public abstract class CopyFlowAdapter {
    public abstract View getView();

    public abstract int getCount();

    public abstract int getViewTypeCount();
}
