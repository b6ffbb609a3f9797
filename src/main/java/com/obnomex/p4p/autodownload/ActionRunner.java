/*
 * Runs one auto-download action off the main thread. It fetches the action's items, starts or
 * reuses a download for each item the issue manager accepts, and then follows the items through
 * EventBus events and per-document page listeners. Progress is one array with a slot per item, in
 * thousandths, with -1 for an error. The runner, its DocPPDListeners and onEvent all write to it,
 * and each change goes to the service's updateDownloadProgress. onPreExecute resolves the AppState
 * before doInBackground runs; onPostExecute only logs.
 */
package com.obnomex.p4p.autodownload;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.base.App;
import com.obnomex.base.AppState;
import com.obnomex.base.BackgroundTask;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FLog;
import com.obnomex.util.download.ZipEntry2;

import java.util.Arrays;

public final class ActionRunner extends BackgroundTask implements EventListener
	{
	protected AutoDownloadService service;
	protected AutoDownloadAction action;
	protected AppState appState;
	
	/**
	 * Indexed like action.items and set only for page-by-page documents, so a null slot marks a
	 * whole-zip download in onEvent.
	 */
	protected ZipEntry2[] downloads;
	/**
	 * Same indexing; a listener is created only after its downloads slot is filled, because its
	 * constructor reads that entry's directory.
	 */
	protected DocPPDListener[] docListeners;
	protected int[] progress; // per item: progress in 1/1000, -1 on error
	
	public ActionRunner( AutoDownloadService service, AutoDownloadAction action, AppState appState )
		{
		this.service = service;
		this.action = action;
		this.appState = appState;
		}
	
	@Override
	protected final Boolean doInBackground()
		{
		try
			{
			// Stored on the action because onEvent matches incoming events against action.items by
			// formatted id.
			action.items = action.getItems();
			if( action.items != null )
				{
				downloads = new ZipEntry2[action.items.length];
				docListeners = new DocPPDListener[action.items.length];
				progress = new int[action.items.length];
				Arrays.fill( progress, 0 );
				
				for( int i = 0; i < action.items.length; ++i )
					{
					PdfDocument iss = action.items[i];
					
					if( App.getInstance().getIssueManager().accepts( iss ) )
						{
						// A true result means progress will arrive through events; otherwise the
						// else branch looks for an already extracted entry.
						boolean downloading = App.getInstance().downloadIssue( iss );
						if( downloading )
							{
							App.getInstance().getStatsLogger().updateDownloadState( iss.getId(), true, App.getCurrentTimeSeconds() );
							
							// The error event is global, so onEvent maps each error to its slot by
							// the entry's event name.
							EventBus.register( "evZipDirDlError", this ); // global
							
							// Page-by-page documents are followed by a DocPPDListener on their
							// directory; other documents by events named after their formatted id.
							if( iss.isPageByPage() )
								{
								FLog.info( "AutoDownloadService", action.getClass().getSimpleName() + "Download PBP started for: " + iss.toString() );
								
								ZipEntry2 zipEntry = App.getInstance().createDownload( iss );
								downloads[i] = zipEntry;
								docListeners[i] = new DocPPDListener( this, service, i );
								}
							else
								{
								FLog.info( "AutoDownloadService", action.getClass().getSimpleName() + "Download started for: " + iss.toString() );
								
								EventBus.register( iss.getFormattedId(), this ); // per item!
								EventBus.register( "evZipDirReady", this ); // global
								}
							}
						else
							{
							// No new download: an extracted entry (state 3) counts as available,
							// and page-by-page documents are reopened through PdfPPDService so
							// their listener receives page states.
							ZipEntry2 zipEntry = App.getInstance().createDownload( iss );
							if( zipEntry.getState() == 3 ) // extracted
								{
								if( iss.isPageByPage() )
									{
									downloads[i] = zipEntry;
									docListeners[i] = new DocPPDListener( this, service, i );
									boolean isSecure = App.getInstance().isSecureDownload();
									PdfPPDService.startOpening( App.getInstance(), zipEntry.getDir(), iss.getAkamaiPageUrlTemplate(), iss.getZipUrlTemplate(), isSecure, false );
									}
								else
									{
									progress[i] = 1000;
									service.updateDownloadProgress( action, progress );
									}
								}
							else
								{
								FLog.info( "AutoDownloadService", action.getClass().getSimpleName() + "failed to download zip for " + iss.toString() );
								}
							}
						
						FLog.info( "AutoDownloadService", "Action.doInBackground -> downloadDoc( " + downloading + " ): " + iss.getName() + " " + iss.getReleaseDateFullStr() );
						}
					else
						{
						FLog.info( "AutoDownloadService", "Action.doInBackground -> NO ACCESS: " + iss.getName() + " " + iss.getReleaseDateFullStr() );
						// Rejected items get the error value -1 and are reported at once.
						progress[i] = -1;
						service.updateDownloadProgress( action, progress );
						}
					}
				}
			
			if( (action.items == null) || (action.items.length == 0) )
				{
				// progress is still null when getItems returned null, so an empty array is
				// reported instead.
				if( progress == null )
					progress = new int[0];
				
				service.updateDownloadProgress( action, progress ); // no item to track -> finish immediately
				}
			
			FLog.info( "AutoDownloadService", action.getClass().getSimpleName() + ".runAction(" + appState + ") OK" );
			return true;
			}
		catch( Throwable ex )
			{
			FLog.info( "AutoDownloadService", action.getClass().getSimpleName() + ".runAction(" + appState + ") EX", ex );
			try
				{
				// Items not yet reported are marked -1 so the service can still finish the action.
				if( progress == null )
					progress = new int[0];
				for( int i = 0; i < progress.length; ++i )
					if( progress[i] == 0 )
						progress[i] = -1;
				service.updateDownloadProgress( action, progress );
				}
			catch( Throwable e )
				{
				FLog.info( "AutoDownloadService", action.getClass().getSimpleName() + ".runAction(" + appState + ") EX", e );
				}
			return false;
			}
		}
	
	@Override
	protected final void onPostExecute( Object bgResult )
		{
		try
			{
			FLog.info( "AutoDownloadService", action.getClass().getSimpleName() + ".postRunAction(" + appState + ") OK" );
			}
		catch( Throwable e )
			{
			FLog.info( "AutoDownloadService", action.getClass().getSimpleName() + ".postRunAction(" + appState + ") EX", e );
			}
		}
	
	@Override
	protected final void onPreExecute()
		{
		try
			{
			// A runner built without an AppState takes the app's current one; if that is missing
			// too, the exception is caught and only logged here.
			if( appState == null )
				appState = App.getInstance().getAppState();
			
			if( appState == null )
				throw new IllegalStateException( "no AppState!" );
			
			FLog.info( "AutoDownloadService", action.getClass().getSimpleName() + ".preRunAction(" + appState + ") OK" );
			}
		catch( Throwable e )
			{
			FLog.info( "AutoDownloadService", action.getClass().getSimpleName() + ".preRunAction(" + appState + ") EX", e );
			}
		}
	
	/**
	 * The return value is whether to stay registered, as the log lines name it. evZipDirReady and
	 * per-item id events carry progress, and evZipDirDlError marks one item failed. Each is mapped
	 * to a slot by comparing the items' formatted ids with the entry's event name or with the
	 * command itself.
	 */
	@Override
	public final boolean onEvent( String cmd, Object data ) // EventBus callback
		{
		FLog.info( "AutoDownloadService", "ActionRunner.uiEvent( " + cmd + " )" );
		
		// The slot gets the entry's progress scaled to 1000; the registration is kept only while
		// the service runs and the value is below 1000, so 1000 ends it.
		boolean success = cmd.equals( "evZipDirReady" );
		if( success ) // ZipEntry2 arrived: progress for SINGLE EXTRACTION ; completed
			{
			ZipEntry2 entry = (ZipEntry2)data;
			for( int i = 0; i < action.items.length; ++i )
				{
				PdfDocument iss = action.items[i];
				if( iss.getFormattedId().equals( entry.getEventName() ) )
					{
					int p = entry.progressFor( 1000 );
					progress[i] = entry.progressFor( 1000 );
					service.updateDownloadProgress( action, progress );
					success = service.running && (p < 1000);
					
					FLog.info( "AutoDownloadService", "ActionRunner.uiEvent( " + cmd + " ) keepRegistered: " + success );
					return success;
					}
				}
			
			// An entry that matches none of this runner's items keeps the registration while the
			// service runs.
			return service.running;
			}
		
		success = cmd.equals( "evZipDirDlError" );
		if( success ) // ZipDlEntry: SINGLE ISSUE ERROR; let's continue with others
			{
			ZipEntry2 entry = (ZipEntry2)data;
			for( int i = 0; i < action.items.length; ++i )
				{
				PdfDocument iss = action.items[i];
				if( iss.getFormattedId().equals( entry.getEventName() ) )
					{
					progress[i] = -1;
					// updateDownloadProgress returns true when every item is finished, and only then is
					// the page receiver released.
					success = service.updateDownloadProgress( action, progress );
					if( success )
						{ // all done?
						if( (docListeners != null) && (docListeners[i] != null) )
							docListeners[i].dispose2(); // unregister receiver
						}
					// Stays registered only while the service runs and not every item is finished.
					success = service.running && (success == false);
					
					FLog.info( "AutoDownloadService", "ActionRunner.uiEvent( " + cmd + " ) keepRegistered: " + success );
					return success;
					}
				}
			
			success = service.running;
			FLog.info( "AutoDownloadService", "ActionRunner.uiEvent( " + cmd + " ) keepRegistered: " + success );
			return success;
			}
		
		// Any other command is taken as an item's formatted id, the per-item event registered for
		// whole-zip downloads.
		for( int i = 0; i < action.items.length; ++i )
			{
			PdfDocument iss = action.items[i];
			if( iss.getFormattedId().equals( cmd ) )
				{  // ZipEntry2: progress for SINGLE DOWNLOAD ; completed
				ZipEntry2 entry = (ZipEntry2)data;
				if( downloads[i] == null )
					{
					int p = entry.progressFor( 1000 );
					progress[i] = entry.progressFor( 1000 );
					service.updateDownloadProgress( action, progress );
					success = service.running && (p < 1000);
					
					FLog.info( "AutoDownloadService", "ActionRunner.uiEvent( " + cmd + " ) keepRegistered: " + success );
					return success;
					}
				else
					{
					int p = entry.progressFor( 1000 );
					// The entry progress is divided by the page count, so 500 over 10 pages stores
					// 50; the registration still ends only when the entry itself reaches 1000.
					int pTotal = (int)(p / iss.getPages());
					progress[i] = pTotal;
					service.updateDownloadProgress( action, progress );
					success = service.running && (p < 1000);
					
					FLog.info( "AutoDownloadService", "ActionRunner.uiEvent( " + cmd + " ) keepRegistered: " + success );
					return success;
					}
				}
			}
		
		FLog.info( "AutoDownloadService", "ActionRunner.uiEvent( " + cmd + " ) -> nothing matched, keepRegistered: false" );
		return false;
		}
	}
