package com.obnomex.base;

import android.view.View;

/**
 * Forwards every click to the owner's dismiss(), whichever view was clicked.
 */
final class ClickForwarder implements View.OnClickListener {
    ClickForwarder(ClickBindingBase clickBindingBase) {
        this.owner = clickBindingBase;
    }

    @Override
    public final void onClick(View view) {
        owner.dismiss();
    }

    final ClickBindingBase owner;
}
