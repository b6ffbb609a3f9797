/*
 * Base for auto-download actions. Subclasses supply the items and notifications, while this class
 * holds the identity, made of key and timestamp, and starts an ActionRunner when the app state
 * allows it.
 */
package com.obnomex.p4p.autodownload;

import androidx.core.app.NotificationCompat;

import com.obnomex.base.AppState;
import com.obnomex.p4p.account.PdfDocument;

public abstract class AutoDownloadAction
	{
	private String key;
	protected PdfDocument[] items;
	private long timestamp;
	private boolean enabled;
	
	private ActionRunner activeRunner;
	
	/**
	 * key and timestamp tell actions apart; enabled says whether the push that brought the action
	 * is taken by it (no notification of its own).
	 */
	protected AutoDownloadAction( String key, long timestamp, boolean enabled )
		{
		this.key = key;
		this.timestamp = timestamp;
		this.enabled = enabled;
		}
	
	public abstract PdfDocument[] getItems();
	
	// ---
	public final boolean isEnabled()
		{
		return enabled;
		}
	
	public abstract NotificationCompat.Builder getStartNotification();
	
	public abstract NotificationCompat.Builder getCompleteNotification();
	
	// ---
	@Override
	public boolean equals( Object o )
		{
		if( this == o )
			return true;
		
		if( (o == null) || (getClass() != o.getClass()) )
			return false;
		
		AutoDownloadAction actionO = (AutoDownloadAction)o;
		if( (timestamp != actionO.timestamp) || (key.equals( actionO.key ) == false) )
			return false;
		else
			return true;
		}
	
	@Override
	public int hashCode()
		{
		int result = (int)this.timestamp;
		result = result ^ key.hashCode();
		return result;
		}
	
	// ---
	public final boolean start( AutoDownloadService service, AppState appState )
		{
		// Refused when the app state was restored or is older than the action; for example, state
		// 900 against action 1000 returns false and nothing runs.
		if( appState.isRestored() || (appState.getTimestamp() < timestamp) )
			{
			return false;
			}
		
		activeRunner = new ActionRunner( service, this, appState );
		activeRunner.execute();
		return true;
		}
	}
