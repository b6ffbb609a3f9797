/*
 * Runs a started service that queues download tasks per document directory and feeds them to a
 * PpdWorkerThread. Callers use the static helpers startOpening, startRendering and cancelAll,
 * which pack intent extras that onStartCommand unpacks into enqueue or cancel calls. The task
 * list, worker reference and activeFile are shared between onStartCommand and the worker, so every
 * method touching them is synchronized on the service. When the queue drains, those fields are
 * reset and the service stops itself. Each accepted command also renews a 30-minute partial wake
 * lock. Page-availability updates reach listeners through PPDBroadcastReceiver, registered under
 * an action derived from the directory name.
 */
package com.obnomex.pdf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;

import com.obnomex.pdf.engine.PageMap;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PdfPPDService extends Service 
{
	public static final String TAG = PdfPPDService.class.getSimpleName();
	
	/**
	 * Static so that getDocumentState works without a running service; setEngineFactory can
	 * replace it, and null makes getDocumentState return null.
	 */
	private static PdfDocumentLoader engineFactory = new PdfDocumentLoader();
	
	protected PowerManager.WakeLock wakeLock; 
	
	public static PPDBroadcastReceiver registerPageListener( final Context ctx, final File pdfDir, final PageStateListener callback )
	{
		PPDBroadcastReceiver r = new PPDBroadcastReceiver( callback );
		ctx.registerReceiver( r, new IntentFilter( buildActionName( ctx, pdfDir ) ) );
		
		return r;
	}
	
	public static PageMap getDocumentState( final File pdfDir )
	{
		if ( engineFactory == null )
			return null;
		return engineFactory.openDocument( pdfDir );
	}

	public static File getPageFile( final File pdfDir, final int pageIndex )
	{
		// Page files are named by index inside the document directory, for example index 7 maps to
		// pdfDir/7.zip.
		return new File( pdfDir, Integer.toString( pageIndex ) + ".zip" );
	}

	static String buildActionName( final Context ctx, final File pdfDir )
	{
		// Yields "<package>.PPDaction.<directory name>", so a receiver matches only broadcasts for
		// that directory's final name. Two directories with the same final name share one action.
		return ctx.getPackageName() + ".PPDaction." + pdfDir.getName();
	}

	public static void cancelAll( final Context ctx )
	{
		try
		{
			Intent i = new Intent( ctx.getApplicationContext(), PdfPPDService.class );
			// This sentinel path is checked in onStartCommand before any other extra and empties
			// the whole queue.
			i.putExtra( "ppdPdfDirPath", "CANCEL_ALL_TASKS" );
			i.putExtra( "ppdFlagCancel", true );
			ctx.startService( i );
		}
		catch ( Throwable e ) {}
	}

	public static void startOpening( final Context ctx, final File pdfDir, final String akamaiUrlTemplate, final String urlTemplate, boolean secureDownload, final boolean isOpened )
	{
		try
		{
			Intent i = new Intent( ctx.getApplicationContext(), PdfPPDService.class );
			// Sending no ppdCurrentPages makes onStartCommand enqueue one whole-document task
			// rather than page tasks.
			i.putExtra( "ppdPdfDirPath", pdfDir.getAbsolutePath() );
			i.putExtra( "ppdUrlTemplate", urlTemplate );
			i.putExtra( "ppdSecureDownload", secureDownload );
			if ( akamaiUrlTemplate != null )
				i.putExtra( "ppdAkamaiUrlTemplate", akamaiUrlTemplate );
			i.putExtra( "ppdFlagIsOpened", isOpened );
			i.putExtra( "ppdFlagCancel", false );
			ctx.startService( i );
		}
		catch ( Throwable e ) {}
	}

	public static void startRendering( final Context ctx, final File pdfDir, final String akamaiUrlTemplate, final String urlTemplate, boolean secureDownload, final int[] pageIndexes )
	{
		// An empty page list sends no intent at all, so it neither enqueues work nor marks the
		// document active.
		if ( pageIndexes.length == 0 )
			return;
		
		try
		{
			Intent i = new Intent( ctx.getApplicationContext(), PdfPPDService.class );
			i.putExtra( "ppdPdfDirPath", pdfDir.getAbsolutePath() );
			i.putExtra( "ppdUrlTemplate", urlTemplate );
			i.putExtra( "ppdSecureDownload", secureDownload );
			if ( akamaiUrlTemplate != null )
				i.putExtra( "ppdAkamaiUrlTemplate", akamaiUrlTemplate );
			i.putExtra( "ppdFlagIsOpened", true );
			i.putExtra( "ppdFlagCancel", false );
			i.putExtra( "ppdCurrentPages", pageIndexes );
			
			ctx.startService( i );
		}
		catch ( Throwable e ) {}
	}

	public static void setEngineFactory( PdfDocumentLoader engineFactory )
	{
		PdfPPDService.engineFactory = engineFactory;
	}

	private PpdWorkerThread workervPageDownloadService = null;
	private List<PpdDownloadTask> tasks = new LinkedList<PpdDownloadTask>();

	File activeFile;

	private synchronized void clearTasks()
	{
		// Iterates over a copy so removing from the live list does not disturb the loop. Since
		// every task is removed, the block below always stops the service.
		for( PpdDownloadTask item : new ArrayList<PpdDownloadTask>( tasks ) )
			tasks.remove( item );

		if ( tasks.isEmpty() )
		{
			workervPageDownloadService = null;
			activeFile = null;
			stopSelf();
		}
	}

	private synchronized void cancelTasksFor( final File pdfDir )
	{
		for( PpdDownloadTask item : new ArrayList<PpdDownloadTask>( tasks ) )
		{
			// Tasks without a directory, and tasks for other documents, stay queued; the service
			// stops only if nothing is left.
			if ( item.pdfDir == null || !pdfDir.equals( item.pdfDir ) )
				continue;

			tasks.remove( item );
		}

		if ( tasks.isEmpty() )
		{
			workervPageDownloadService = null;
			activeFile = null;
			stopSelf();
		}
	}

	private synchronized PpdDownloadTask findTask( final File pdfDir )
	{
		for( PpdDownloadTask item : tasks )
		{
			// Returns the first queued task for the directory; onStartCommand uses it as the
			// parent of new page tasks.
			if ( item.pdfDir != null && item.pdfDir.equals( pdfDir ) )
				return item;
		}

		return null;
	}

	public final synchronized PpdDownloadTask pollTask()
	{
		// An empty queue clears the worker reference and stops the service, and the null return
		// tells the caller there is no work.
		if ( tasks.isEmpty() )
		{
			workervPageDownloadService = null;
			activeFile = null;
			stopSelf();
			return null;
		}

		if ( tasks.size() > 1 )
			Collections.sort( tasks );

		return tasks.remove( 0 );
	}

	public final synchronized void enqueueTask( final PpdDownloadTask task )
	{
		// Duplicates are judged by the task's equals, so a task already queued is not added twice.
		if ( !tasks.contains( task ) )
			tasks.add( task );

		// A worker is created only when none is recorded. pollTask and the cancel methods clear
		// the field when the queue drains, so a later enqueue creates a fresh one.
		if ( workervPageDownloadService == null && !tasks.isEmpty() )
		{
			// start worker
			workervPageDownloadService = new PpdWorkerThread( this );
		}
	}
	
	@Override
	public IBinder onBind( final Intent arg0 )
	{
		return null;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		try 
		{ 
			// The catch also covers a wake lock that was never created because no command got that
			// far.
			wakeLock.release(); 
		}
		catch ( Throwable e ) { };
	}

	@Override
	public int onStartCommand( final Intent i, final int flags, final int startId )
	{
		try 
		{
			// Any failure while reading the command, including a null intent, lands in the catch
			// below and returns START_NOT_STICKY without touching the wake lock.
			String tmp = i.getStringExtra( "ppdPdfDirPath" );
			
			if ( tmp.equals( "CANCEL_ALL_TASKS" ) )
			{			
				this.clearTasks();
				return START_NOT_STICKY;
			}
	
			File pdfDir = new File( tmp );
			
			boolean newActive = i.getBooleanExtra( "ppdFlagIsOpened", false );
			if ( newActive )
				this.activeFile = pdfDir;
	
			int[] pages = i.getIntArrayExtra( "ppdCurrentPages" );
			if ( i.getBooleanExtra( "ppdFlagCancel", false ) )
				this.cancelTasksFor( pdfDir );
			else
			{
				if ( pages == null )
					this.enqueueTask(
							new PpdDownloadTask( this, pdfDir, i.getStringExtra( "ppdUrlTemplate" ), i.getStringExtra( "ppdAkamaiUrlTemplate" ), i.getBooleanExtra( "ppdSecureDownload", false ) )
					);
				else
				{
					// Page tasks attach to a queued whole-document task when one exists. Otherwise
					// a new parent is built and given to them without being queued itself.
					PpdDownloadTask parent = this.findTask( pdfDir );
					
					if ( parent == null )
						parent = new PpdDownloadTask( this, pdfDir, i.getStringExtra( "ppdUrlTemplate" ), i.getStringExtra( "ppdAkamaiUrlTemplate" ), i.getBooleanExtra( "ppdSecureDownload", false )  );
					
					int score = 0;
					for ( int s: pages )
					{
						// Negative indexes are skipped without using up a score. For {5, -1, 6},
						// page 5 gets -10000 and page 6 gets -9999, so earlier pages in the
						// request get the lower scores.
						if ( s < 0 )
							continue;

						this.enqueueTask( new PpdDownloadTask( this, parent, s, score - 10000 ) ); 
						score++;
					}
				}
			}	

		}
		catch ( Throwable e ) 
		{ 
			return START_NOT_STICKY;
		};

		try
		{
			final PowerManager powerManager = (PowerManager) this.getSystemService( Context.POWER_SERVICE );
			if ( wakeLock == null )
				wakeLock = powerManager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, TAG );

			// Not reference-counted, so repeated commands do not stack holds; each one renews the
			// 30-minute timeout, and one release frees it.
			wakeLock.setReferenceCounted( false );

			wakeLock.acquire( 1800000 );
		}
		catch ( Throwable e ) {};
		
		return START_STICKY;
	}

	public static class PPDBroadcastReceiver extends BroadcastReceiver
	{
		/**
		 * A weak reference, so a registered receiver does not keep its listener, typically an
		 * activity, alive.
		 */
		WeakReference<PageStateListener> listenerRef;
	
		public PPDBroadcastReceiver( final PageStateListener callback )
		{
			if ( callback != null )
				this.listenerRef = new WeakReference<PageStateListener>( callback );
		}
	
		@Override
		public void onReceive( final Context context, final Intent intent )
		{
			// The sent value is shifted down by one: 1 becomes 0, and a missing extra gives -2.
			int newPpdIndex = intent.getIntExtra( "ppdNewPageAvailable", -1 ) - 1;
			boolean[] visibleAvailableAllPages = intent.getBooleanArrayExtra( "ppdAvailablePages" );
		
			if ( listenerRef != null && listenerRef.get() != null )
			{
				try
				{
					listenerRef.get().onPagesUpdated( newPpdIndex, visibleAvailableAllPages );
				}
				catch ( Throwable e )
				{
					try 
					{ 
						// A listener that throws or has been collected causes the receiver to
						// unregister itself, so it stops receiving broadcasts.
						context.unregisterReceiver( this ); 
					}
					catch ( Throwable t ) {}				
				}
			}
			else
			{
				try 
				{ 
					context.unregisterReceiver( this ); 
				}
				catch ( Throwable e ) {}
			}
		}			
	}
}
