/*
 * Cancelling the dialog closes only this activity by calling finish(), instead of quitting the
 * app.
 */
package com.obnomex.base;

import android.content.DialogInterface;

final class FinishCancelListener implements DialogInterface.OnCancelListener
{
	FinishCancelListener(P4PActivity p4pActivity) {
		this.activity = p4pActivity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.activity.finish();
	}

	final P4PActivity activity;
}
