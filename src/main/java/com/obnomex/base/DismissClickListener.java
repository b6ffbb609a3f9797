/*
 * Any button of the dialog it is attached to quits the app through the activity's exitApp(),
 * whichever button was pressed.
 */
package com.obnomex.base;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener
{
	DismissClickListener(P4PActivity p4pActivity) {
		this.activity = p4pActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.exitApp();
	}

	final P4PActivity activity;
}
