/*
 * Follows the page states of one page-by-page document. It writes the document's progress into the
 * runner's shared array at its index and reports every change to the service.
 */
package com.obnomex.p4p.autodownload;

import android.content.Context;

import com.obnomex.pdf.PageStateListener;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FLog;

//******************************************************************************
final class DocPPDListener implements PageStateListener // checks completion of one page-by-page document
	{
	final ActionRunner runner;

	PdfPPDService.PPDBroadcastReceiver receiver;
	protected int pendingCount;
	protected int index;

	DocPPDListener( ActionRunner runner, Context context, int index )
		{
		this.runner = runner;

		pendingCount = 0;
		this.index = index;
		// runner.downloads[index] must already be set, because the receiver is bound to that
		// entry's directory.
		receiver = PdfPPDService.registerPageListener( context, runner.downloads[index].getDir(), this );
		}

	@Override
	public final void onPagesUpdated( int pending, boolean[] pageStates )
		{
		int done = 0, p = 0, s = 0;
		try
			{
			// A negative pending names no page; a named page that is still false adds to
			// pendingCount.
			if( pending >= 0 )
				{
				if( pageStates[pending] == false )
					++pendingCount;
				}

			p = 0;
			for( ; p < pageStates.length; ++p )
				{
				boolean completed = pageStates[p];
				if( completed )
					++done;
				}

			// Completed pages in thousandths, e.g. 15 done of 20 pages gives 750.
			s = (done * 1000) / pageStates.length;
			runner.progress[index] = s;
			}
		catch( Throwable ex )
			{
			}

		// Complete when done plus counted pages cover every page; if any page was counted, the
		// slot becomes -1 instead.
		final boolean completed = (((done + pendingCount) == pageStates.length) || ((pending < 0) && (done == pageStates.length)));
		if( completed && (pendingCount > 0) )
			runner.progress[index] = -1; // display error

		final boolean finishedAll = runner.service.updateDownloadProgress( runner.action, runner.progress );
		if( finishedAll || (runner.progress[index] == 1000) || completed )
			{
			throw new IllegalStateException( "AutoDownloadService AutoDownload - Unregister DocPPDListener" );
			}
		}

	public final void dispose2()
		{
		try
			{
			runner.service.unregisterReceiver( receiver );
			}
		catch( Throwable ex )
			{
			FLog.info( "AutoDownloadService", "ActionRunner.DocPPDListener( " + index + " ).dispose() EX", ex );
			}
		}
	}
