/*
 * Background task that fills WebTextCache with the pages named by the account's impressum, privacy
 * and TutorialUrl parameters. Each page is fetched only when it is not already cached, and the
 * task's result is always null.
 */
package com.obnomex.munchenmerkur;

import com.obnomex.base.AppState;
import com.obnomex.base.CompatAsyncTask;
import com.obnomex.util.WebTextCache;

final class PrepareFilesTask extends CompatAsyncTask
{

	final MainActivity activity;
	final AppState settings;

PrepareFilesTask(MainActivity activity, AppState settings)
{
	this.activity = activity;
	this.settings = settings;
}

	@Override
	protected final Object doInBackground(Object[] params)
	{
		WebTextCache cache = WebTextCache.getInstance();
		String urlValue = settings.getAccount().getParameter( "impressum" );
		if (!cache.isCached( urlValue ))
		{
			cache.getText( urlValue );
		}
		urlValue = settings.getAccount().getParameter( "privacy" );
		if (!cache.isCached( urlValue ))
		{
			cache.getText( urlValue );
		}
		urlValue = settings.getAccount().getParameter( "TutorialUrl" );
		if (!cache.isCached( urlValue ))
		{
			cache.getText( urlValue );
		}

		return null;
	}

}
