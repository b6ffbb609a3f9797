/*
 * Runnable that asks the auto-download service to check whether it should stop; it keeps no state
 * of its own.
 */
package com.obnomex.p4p.autodownload;

//******************************************************************************
final class ServiceRefreshTask implements Runnable
	{
	final AutoDownloadService service;

	ServiceRefreshTask( AutoDownloadService service )
		{
		this.service = service;
		}

	@Override
	public final void run()
		{
		service.checkForStop();
		}
	}
