/*
 * Callbacks that a search job uses to report each page it starts, each page's matches and
 * completion, each call tagged with the job.
 */
package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.PageView;

import java.util.List;

public interface SearchListener 
{
	public void onPageStarted(SearchJob job, PageView target);
	
	public void onSearchFinished(SearchJob job,List<SearchResult> results);
	
	public void onPageResults(SearchJob job,List<SearchResult> pageResults,List<SearchResult> allResults);
}
