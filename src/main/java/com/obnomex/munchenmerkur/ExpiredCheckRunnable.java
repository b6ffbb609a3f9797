/*
 * Runnable that creates a new ExpiredIssueFinder for the app and starts it in parallel with a
 * single null argument.
 */
package com.obnomex.munchenmerkur;

import com.obnomex.base.OldIssuesDeleteTask;

final class ExpiredCheckRunnable implements Runnable
{
	final MMApp app;

ExpiredCheckRunnable(MMApp app)
{
	this.app = app;
}

	@Override
	public final void run()
	{
		OldIssuesDeleteTask deleteTask = new ExpiredIssueFinder( app );
		deleteTask.executeParallel( new Void[]{null} );
	}
}
