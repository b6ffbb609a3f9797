/*
 * Runnable run on the UI thread that reloads application state. run never reads the refresher and
 * status it holds.
 */
package com.obnomex.p4p.sso;

import com.obnomex.base.App;
import com.obnomex.base.AppStatus;

final class AppRefreshTask implements Runnable
{
	final SsoStateRefresher refresher;
	final AppStatus state;

	AppRefreshTask(SsoStateRefresher refresher, AppStatus state)
	{
		this.refresher = refresher;
		this.state = state;
	}

	@Override
	public final void run()
	{
		App.get().reloadState();
	}
}
