/*
 * Closes the owning activity with no exit animation when a dialog it listens to is cancelled.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

final class ActivityCancelListener implements DialogInterface.OnCancelListener {
	final PdfTestActivity activity;

	ActivityCancelListener(PdfTestActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface i) {
		activity.finishWithoutAnimation();
	}
}
