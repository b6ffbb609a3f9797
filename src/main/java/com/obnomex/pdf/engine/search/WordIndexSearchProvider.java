/*
 * Searches per-page JSON word indexes kept in a "wordindex" folder. Each page file is named by its
 * one-based page number, loaded on first search and cached. A match is a substring of the page's
 * lowercased text, so it may start or end inside a word. For each match, the provider collects the
 * overlapped word rectangles into a SearchResult. Only one SearchTask is tracked, and starting
 * another cancels the previous one.
 */
package com.obnomex.pdf.engine.search;

import android.util.Log;

import com.obnomex.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageView;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.pdf.engine.PdfTextRect;
import com.obnomex.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A Search provider for Word Indexes.
 * The word index contains word tokens and word rect coordinates. A simple phrase search is performed.  
 */
public final class WordIndexSearchProvider implements SearchProvider 
{
	private PageView[] pages;
	private PageWordIndex[] pageIndexes;
	private File indexDir;
	private boolean available = false;
	private int snippetLength = 80;
	
	private SearchTask currentTask = null;
	
	public WordIndexSearchProvider(File indexPath,PdfDocument doc)
	{
		try {
			
			this.pages = doc.getPages();
			this.pageIndexes = new PageWordIndex[ pages.length ];
			this.indexDir = new File(indexPath, "wordindex" );
			
			// Search is available only when the folder exists and holds at least one file that
			// passes the JSON filter.
			available = indexDir.exists() && indexDir.isDirectory();
			if( available )
				available = ((indexDir.listFiles( FileUtil.jsonFilter ).length > 0)); 
			
			snippetLength = PdfReaderActivity.getInstance().getResources().getInteger( R.integer.search_snippet_length );
		} 
		catch (Throwable e) 
		{
			Log.e( getClass().getSimpleName(), "Error PdfServerWordIndexSearchProvider init", e);
			available = false;
		}
	}
	
	@Override
	public final SearchJob search(String query, SearchListener l) 
	{
		if( currentTask != null )
			currentTask.cancelSearch();
		
		return currentTask = new SearchTask( this  , query, l );
	}
	
	public final List<SearchResult> searchPage(int pageNumber,String query)
	{
		ArrayList<SearchResult> results = new ArrayList<SearchResult>();
		
		if( pageNumber < 0 || pageNumber >= pageIndexes.length )
			return results;
		
		// Page indexes load on first use and are kept; a failed load caches an empty index, so
		// that page is not read again.
		if( pageIndexes[ pageNumber ] == null )
			pageIndexes[ pageNumber ] = PageWordIndex.load( new File( indexDir, (pageNumber + 1) + ".json" ) );
		
		PageWordIndex windex = pageIndexes[ pageNumber ];
		
		String lowerQuery = query.toLowerCase();
		int idx = windex.lowerText.indexOf( lowerQuery );
		
		List<PdfTextRect> matchingTexts = new ArrayList<PdfTextRect>();
		
		while(idx >= 0 )
		{
			matchingTexts.clear();
			//determine first word that overlaps with this result
			int i = 0;
			// Finds the last word starting at or before the match; e.g. words at offsets 0, 6 and
			// 12 with a match at 8 stop at i=2 and step back to 1.
			for(i = 0; i < windex.rects.length; i++ )
				if( windex.rects[ i ].textOffset <= idx )
					continue;
				else
				{
					if( i > 0 ) 
						i--;
					break;
				}
			
			// no word starts after the match: it lies in the last word
			if( i >= windex.rects.length )
				i = windex.rects.length - 1;
			
			int endIdx = idx + query.length();
			PdfTextRect r = windex.rects[ i ];
			
			// Collects every word that starts before the match end; e.g. a match at 8 of length 6
			// ends at 14 and takes the words at 6 and 12.
			while(r.textOffset < endIdx)
			{
				matchingTexts.add( r );
				
				i++;
				if( i >= windex.rects.length )
					break;
				
				r = windex.rects[ i ];
			}
			
			// The snippet holds up to snippetLength characters of the original-case text, starting
			// at the match.
			SearchResult result = new SearchResult( query, idx, windex.text.substring( idx, Math.min( idx + snippetLength, windex.text.length() ) ), pages[ pageNumber ] , matchingTexts.toArray( new PdfTextRect[ matchingTexts.size() ] ) );
			// The next search starts one character further on, so overlapping matches are found
			// too; e.g. "aa" in "aaa " matches at 0 and 1.
			idx = windex.lowerText.indexOf( lowerQuery, idx + 1 );
			
			results.add( result );
		}
		
		return results;
	}
	
	@Override
	public final boolean isAvailable() 
	{
		return available;
	}
	
	@Override
	public final void cancel() 
	{
		if( currentTask != null )
			currentTask.cancelSearch();
		currentTask = null;
	}
}
