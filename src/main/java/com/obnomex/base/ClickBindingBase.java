/*
 * Binds child views by id to one shared ClickForwarder, so clicking any of them dismisses this
 * fragment; ids with no matching view are ignored.
 */
package com.obnomex.base;

import android.view.View;

import com.obnomex.p4p.compat.CompatFragmentBase;

public class ClickBindingBase extends CompatFragmentBase {
    public final void bindClick(View v, int i) {
        try {
            v.findViewById(i).setOnClickListener(clickListener);
        } catch (Throwable t) {
        }
    }

    private View.OnClickListener clickListener = new ClickForwarder(this);
}
