/*
 * Click listener that dismisses the InappMessageDialog it was created with, whatever view it is
 * attached to.
 */
package com.obnomex.uilib;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
	final InappMessageDialog dialog;

	DismissClickListener(InappMessageDialog dlg) {
		this.dialog = dlg;
	}

	public final void onClick(View view) {
		this.dialog.dismiss();
	}
}
