/*
 * Dialog button listener that closes the dialog the button belongs to, whichever button was
 * pressed.
 */
package com.obnomex.munchenmerkur;

import android.content.DialogInterface;

final class DismissOnClickListener implements DialogInterface.OnClickListener
{
	final MainActivity activity;
	DismissOnClickListener(MainActivity activity)
	{this.activity = activity;}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
