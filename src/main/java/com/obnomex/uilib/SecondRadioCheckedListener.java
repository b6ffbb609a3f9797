/*
 * When its radio becomes checked, shows the dialog's second page web view and hides the first and
 * third; an uncheck does nothing, since the newly checked radio's listener sets the visibilities.
 */
package com.obnomex.uilib;

import android.view.View;
import android.widget.CompoundButton;

final class SecondRadioCheckedListener implements
		CompoundButton.OnCheckedChangeListener {
	final InappMessageDialog dialog;

	SecondRadioCheckedListener(InappMessageDialog dlg) {
		this.dialog = dlg;
	}

	public final void onCheckedChanged(CompoundButton radioButton,
			boolean isChecked) {
		if (isChecked) {
			this.dialog.secondPageWebView.setVisibility(View.VISIBLE);
			this.dialog.firstPageWebView.setVisibility(View.INVISIBLE);
			this.dialog.thirdPageWebView.setVisibility(View.INVISIBLE);
		}
	}
}
