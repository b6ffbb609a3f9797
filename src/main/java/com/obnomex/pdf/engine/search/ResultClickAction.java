/*
 * Handles a tapped search result on the main thread. It records the result as the adapter's
 * selection, closes the overlay menu and the overlay, and jumps to the result's logical pages
 * before scheduling a scroll.
 */
package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.PdfReaderActivity;

final class ResultClickAction implements Runnable 
{
	final SearchResultsAdapter adapter;
	final ResultViewHolder holder;
	
	ResultClickAction( SearchResultsAdapter adapter, ResultViewHolder holder)
	{
		this.adapter = adapter;
		this.holder = holder;
	}
	
	public final void run() 
	{
		
		adapter.selected = holder.result;
		PdfReaderActivity.getInstance().getOverlay().dismissMenu();
		PdfReaderActivity.getInstance().getOverlay().hideOverlay();
		PdfReaderActivity.getInstance().goToLogicalPage( holder.result.getPage().getLogicalPageIndexes(), false );

		PdfReaderActivity.getInstance().scheduleScrollTo( 500 );
	}
}
