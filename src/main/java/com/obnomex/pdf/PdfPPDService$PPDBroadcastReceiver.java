package com.obnomex.pdf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

/**
 * Forwards page update broadcasts to a listener held weakly, so a registered receiver does not
 * keep a finished activity in memory.
 */
public class PdfPPDService$PPDBroadcastReceiver extends BroadcastReceiver
{
	WeakReference<PageStateListener> listenerRef;
	
	public PdfPPDService$PPDBroadcastReceiver( final PageStateListener callback )
	{
		if ( callback != null )
			this.listenerRef = new WeakReference<PageStateListener>( callback );
	}
	
	@Override
	public void onReceive( final Context context, final Intent intent )
	{
		// The extra is shifted down by one, so a missing extra gives -2 and a value of 1 gives
		// index 0.
		int newPpdIndex = intent.getIntExtra( "ppdNewPageAvailable", -1 ) - 1;
		boolean[] visibleAvailableAllPages = intent.getBooleanArrayExtra( "ppdAvailablePages" );
		
		// Unregisters itself when the listener is gone or throws, so later broadcasts are not
		// delivered to a dead listener.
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
