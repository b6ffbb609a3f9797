/*
 * Thread that WebTextCache.getText starts when given a listener. It runs loadOrFetch off the
 * caller's thread, passes the text (possibly null) to the listener, and ignores anything the
 * listener throws.
 */
package com.obnomex.util;

import java.io.File;

final class WebTextLoader extends Thread
{
	final WebTextCache 		cache;
	final File 				file;
	final String 			url;
	final WebTextListener 	listener;
	
	WebTextLoader(WebTextCache cache, File file, String url, WebTextListener listener)
	{
		super();
		this.cache = cache;
		this.file = file;
		this.url = url;
		this.listener = listener;
	}

	@Override
	public final void run()
	{
		final String text = cache.loadOrFetch(this.file, this.url);
		
		try { this.listener.onTextLoaded(this.url, text); } catch(Throwable t) { }
	}
}
