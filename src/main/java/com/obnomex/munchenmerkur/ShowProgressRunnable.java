/*
 * Runnable that makes the activity's splash view visible, and does nothing when the view is null;
 * it is the counterpart of HideProgressRunnable.
 */
package com.obnomex.munchenmerkur;

import android.view.View;

final class ShowProgressRunnable implements Runnable
{
	final MainActivity activity;

	ShowProgressRunnable(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		if (activity.splashView != null)
		{
			activity.splashView.setVisibility( View.VISIBLE );
		}
	}
}
