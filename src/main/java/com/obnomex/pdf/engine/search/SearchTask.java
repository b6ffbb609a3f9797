/*
 * Searches for a phrase on its own thread, page by page through the loaded document. It reports
 * each page start and each page's matches to the listener and, unless cancelled, ends with a call
 * carrying all results. Cancellation is a flag checked between pages, so the page in progress
 * still completes.
 */
package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageView;

import java.util.ArrayList;
import java.util.List;

final class SearchTask extends Thread implements SearchJob
{
	final WordIndexSearchProvider provider;
	private boolean cancelled = false;
	private boolean finished = false;
	private List<SearchResult> results = new ArrayList<SearchResult>();
	private String query;
	private SearchListener listener;
	
	SearchTask( WordIndexSearchProvider provider, String query , SearchListener listener )
	{
		super();
		this.provider = provider;
		this.query = query;
		this.listener = listener;
		// The thread starts as soon as the job is created, so callbacks can arrive before search
		// returns the job to its caller.
		start();
	}
	
	@Override
	public final void cancelSearch() 
	{
		this.cancelled = true;
	}

	@Override
	public final String getQuery() 
	{
		return query;
	}
	
	@Override
	public final void run() 
	{
		if( PdfReaderActivity.getDocument() == null) return;
		PageView[] pages = PdfReaderActivity.getDocument().getPages();
		
		for(int i = 0; i < pages.length; i++ )
		{
			if( cancelled )
				return;
			
			if( listener != null )
				listener.onPageStarted( this, pages[ i ]  );
			
			List<SearchResult> pageResults = provider.searchPage( i, query );
			
			// Results accumulate across pages, and the same list is passed to every onPageResults
			// call and to onSearchFinished.
			results.addAll( pageResults );
			
			if( listener != null && !cancelled )
				listener.onPageResults( this,  pageResults, results );
		}
		
		finished = true;	
		
		if( listener != null && !cancelled )
			listener.onSearchFinished( this, results );
	}
}
