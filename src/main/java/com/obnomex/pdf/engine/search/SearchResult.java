/*
 * Holds one phrase match on a page: its start offset in the page text, a snippet, the page and the
 * word rectangles it covers. draw paints those rectangles onto a canvas and trims the first and
 * last to the matched characters.
 */
package com.obnomex.pdf.engine.search;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obnomex.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageView;
import com.obnomex.pdf.engine.PdfTextRect;

public final class SearchResult
{
	private PdfTextRect[] rects;
	private PageView page;
	private int start;
	private String query;
	private String snippet;
	/**
	 * Shared by all results and created on the first draw, because its colour comes from the
	 * activity's resources.
	 */
	private static Paint highlightPaint;
	
	public SearchResult(String query, int start, String snippet, PageView page, PdfTextRect[] rects)
	{
		this.query = query;
		this.start = start;
		this.snippet = snippet;
		this.page = page;
		this.rects = rects;
	}
	
	public final String getSnippet()
	{
		return snippet;
	}
	
	public final void draw(Canvas canvas,float targetWidth,float targetHeight,float tileLeft,float tileTop)
	{
		float left,right,top,bottom;
		if( highlightPaint == null )
		{
			highlightPaint = new Paint();
			highlightPaint.setStyle( Paint.Style.FILL_AND_STROKE );
			highlightPaint.setColor( PdfReaderActivity.getInstance().getResources().getColor( R.color.search_highlight ) );
		}
		
		int start, end, wordEnd;
		float w;
		end = this.start + query.length();
		
		PdfTextRect rect;
		for(int i = 0; i < rects.length; i++ )
		{
			rect = rects[ i ];
			Paint paint = highlightPaint;

			// Gives the characters to skip at the front of this word and where the match ends
			// inside it, both relative to the word; e.g. a match at 12 of length 5 against "hello"
			// at offset 10 gives start 2 and wordEnd 5.
			start = rect.textOffset < this.start ? this.start - rect.textOffset : 0;
			wordEnd = (rect.textOffset + rect.text.length()) > end ? end - rect.textOffset : rect.text.length();
			
			// A single scale keeps the page's aspect ratio, and the larger page-to-target ratio
			// wins so the whole page fits the target.
			float scale = 1f / Math.max( rect.pageHeight / targetHeight, rect.pageWidth / targetWidth );
			left = tileLeft + (rect.left * scale);
			top = tileTop + (rect.top * scale);
			right = tileLeft + (rect.left * scale) + (rect.width() * scale);
			bottom = tileTop + (rect.top  * scale) + (rect.height() * scale);
			
			// Width of one character, treating all characters as equal width, used to trim partly
			// matched words.
			w = (right - left) / rect.text.length();
			
			if( start > 0 && start < rect.text.length() )
				left += start * w;
			
			
			if( wordEnd < rect.text.length() && wordEnd > start )
				right += (wordEnd - rect.text.length()) * w;

			canvas.drawRect( left, top, right, bottom, paint );
		}
	}

	public final PageView getPage() 
	{
		return page;
	}
}
