/*
 * Lets the code that started a search keep a handle to it, to stop it later and to tell which
 * query its results belong to.
 */
package com.obnomex.pdf.engine.search;

/**
 * A running search as returned by SearchProvider.search: it can be cancelled and tells the query it
 * was started with.
 */
public interface SearchJob 
{
	/**
	 * Stops the search; the job reports nothing more to its listener.
	 */
	public void cancelSearch();
	
	public String getQuery();
}
