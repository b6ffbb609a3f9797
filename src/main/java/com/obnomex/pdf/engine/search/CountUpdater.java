/*
 * Recomputes the adapter's row count on the main thread and refreshes the list.
 */
package com.obnomex.pdf.engine.search;

final class CountUpdater implements Runnable 
{
	final SearchResultsAdapter adapter;
	
	CountUpdater(SearchResultsAdapter adapter){this.adapter = adapter;}

	public final void run() 
	{
		adapter.resultCount = adapter.results.size();
		// Adds one row for the trailing status line, which shows either progress or the final
		// count.
		if( adapter.searchDone || adapter.pageNumbers != null )
			adapter.resultCount++;
		adapter.notifyDataSetChanged();
	}
}
