/*
 * When the dialog is cancelled rather than answered, the app is quit through the activity's
 * exitApp().
 */
package com.obnomex.base;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener
{
	DismissCancelListener(P4PActivity p4pActivity) {
		this.activity = p4pActivity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.activity.exitApp();
	}

	final P4PActivity activity;
}
