/*
 * Caches a group row's title view and the expanded state its layout was inflated for, which
 * getGroupView checks before reusing the row.
 */
package com.obnomex.munchenmerkur.adapters;

import android.view.View;
import android.widget.TextView;

import de.wr.epaper.android.R;

final class ResortGroupViewHolder {
    final ResortMenuAdapter adapter;
    TextView titleView;
    boolean expanded;

    public ResortGroupViewHolder(ResortMenuAdapter adapter, View root, boolean expanded) {

        this.adapter = adapter;
        this.titleView = (TextView) root.findViewById(R.id.menuItemTitle);
        this.expanded = expanded;
    }
}
