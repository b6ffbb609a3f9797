/*
 * Runnable that hides the activity's splash view while keeping its layout space, and does nothing
 * when the view is null.
 */
package com.obnomex.munchenmerkur;

import android.view.View;

final class HideProgressRunnable implements Runnable
{
	final MainActivity activity;

	HideProgressRunnable(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		if (activity.splashView != null)
		{
			activity.splashView.setVisibility( View.INVISIBLE );
		}
	}
}
