/*
 * Applies a changed query on the UI thread, starts a new provider search once the query is long
 * enough, and then refreshes the list.
 */
package com.obnomex.pdf.engine.search;

final class QueryUpdater implements Runnable 
{
	final SearchResultsAdapter adapter;
	final String query;
	QueryUpdater(SearchResultsAdapter adapter, String query)
	{
		this.adapter = adapter;
		this.query = query;
	}
	
	public final void run() 
	{
		this.adapter.resultCount = adapter.results.size();
		
		// Shorter queries keep the current results; e.g. with a minimum of 3, "ab" leaves the list
		// as it is.
		if( query.length() >= adapter.minQueryLength )
		{
			adapter.resultCount = 0;
			adapter.results.clear();
			adapter.currentTask = adapter.provider.search( query , adapter );
		}
		
		adapter.notifyDataSetChanged();
	}
}
