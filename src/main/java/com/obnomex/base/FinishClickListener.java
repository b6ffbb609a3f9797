/*
 * Any button of the dialog closes this activity with finish(), whichever button it was.
 */
package com.obnomex.base;

import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener
{
	FinishClickListener(P4PActivity p4pActivity) {
		this.activity = p4pActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.finish();
	}

	final P4PActivity activity;
}
