/*
 * When its radio becomes checked, shows the dialog's first page web view and hides the other two;
 * an uncheck does nothing, since the newly checked radio's listener sets the visibilities.
 */
package com.obnomex.uilib;

import android.view.View;
import android.widget.CompoundButton;

final class FirstRadioCheckedListener implements
		CompoundButton.OnCheckedChangeListener {
	final InappMessageDialog dialog;

	FirstRadioCheckedListener(InappMessageDialog dlg) {
		this.dialog = dlg;
	}

	public final void onCheckedChanged(CompoundButton radioButton,
			boolean isChecked) {
		if (isChecked) {
			this.dialog.firstPageWebView.setVisibility(View.VISIBLE);
			this.dialog.secondPageWebView.setVisibility(View.INVISIBLE);
			this.dialog.thirdPageWebView.setVisibility(View.INVISIBLE);
		}
	}
}
