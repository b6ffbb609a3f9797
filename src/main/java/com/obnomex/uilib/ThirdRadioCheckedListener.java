/*
 * When its radio becomes checked, shows the dialog's third page web view and hides the first and
 * second; an uncheck does nothing, since the newly checked radio's listener sets the visibilities.
 */
package com.obnomex.uilib;

import android.view.View;
import android.widget.CompoundButton;

final class ThirdRadioCheckedListener implements
		CompoundButton.OnCheckedChangeListener {
	final InappMessageDialog dialog;

	ThirdRadioCheckedListener(InappMessageDialog dlg) {
		this.dialog = dlg;
	}

	public final void onCheckedChanged(CompoundButton radioButton,
			boolean isChecked) {
		if (isChecked) {
			this.dialog.secondPageWebView.setVisibility(View.INVISIBLE);
			this.dialog.firstPageWebView.setVisibility(View.INVISIBLE);
			this.dialog.thirdPageWebView.setVisibility(View.VISIBLE);
		}
	}
}
