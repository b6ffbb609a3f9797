package com.obnomex.pdf.engine.search;

/**
 * Interface for performing searches on a PDF document.
 * Search results are reported asynchronously, via a SearchListener
 */
public interface SearchProvider 
{
	/**
	 * Returns a SearchJob object, which allows you to cancel the search, and obtain the original query string. 
	 * Search results are reported asynchronously to the given SearchListener.
	 */
	SearchJob search( String query, SearchListener listener);
	
	/**
	 * Whether the current search provider can search the currently loaded PDF document.
	 * @return true if the document can be searched 
	 */
	boolean isAvailable();

	/**
	 * Stops the current search, if one runs, and forgets it.
	 */
	void cancel();
}
