package com.obnomex.munchenmerkur;

import android.content.DialogInterface;

/**
 * Finishes the activity when the dialog button is clicked.
 */
final class FinishOnClickListener implements DialogInterface.OnClickListener
{
	final MainActivity activity;
FinishOnClickListener(MainActivity activity)
{this.activity = activity;}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Any button of the dialog finishes the activity.
		activity.finish();
	}
}
