/*
 * Receives the text for a URL on a WebTextLoader thread; the text may be null.
 */
package com.obnomex.util;

public interface WebTextListener
{
	public void onTextLoaded(String url, String text);
}
