/*
 * Finishes the activity that the storage alert was built for when the alert's button is clicked.
 */
package com.obnomex.base;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {
	final ShowDialogRunnable parent;
	
	FinishOnClickListener(ShowDialogRunnable _parent){
		parent = _parent;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which)
    {
        parent.activity.finish();
    }
}
