/*
 * Parses a page's JSON word list into two buffers of space-separated words, one lowercased for
 * matching and one as written. It also builds one rectangle per word, tagged with the offset where
 * that word starts in those buffers.
 */
package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.PdfTextRect;
import com.obnomex.util.FileUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Word tokens and their rectangles for a single page, loaded from the page's word index file.
 */
public final class PageWordIndex 
{
	public StringBuilder lowerText = new StringBuilder();
	public StringBuilder text = new StringBuilder();
	public PdfTextRect[] rects = null;
	
	public static PageWordIndex load( File pageJson )
	{
		PageWordIndex ret = new PageWordIndex();
		
		try 
		{
			String jsn = FileUtil.readFile( pageJson );
			
			JSONObject obj = new JSONObject( jsn );
			
			JSONArray words = obj.getJSONArray( "words" );
			float pageWidth = (float) obj.getDouble( "pageWidth" );
			float pageHeight = (float) obj.getDouble( "pageHeight" );
			int idx = 0;
			
			ret.rects = new PdfTextRect[ words.length() ];
			
			for(int i = 0; i < words.length(); i++ )
			{
				JSONObject word = words.getJSONObject( i );
				String val = word.getString( "t" );
				
				// Start of this word in lowerText: each word adds its length plus one space, so
				// the words "Ab" and "cd" start at 0 and 3.
				idx = ret.lowerText.length();
				ret.lowerText.append( val.toLowerCase() );
				ret.lowerText.append( ' ' );
				
				ret.text.append( val );
				ret.text.append( ' ' );
				
				float x1 = Float.parseFloat( word.getString( "x1" ) );
				float y1 = Float.parseFloat( word.getString( "y1" ) );
				
				float x2 = Float.parseFloat( word.getString( "x2" ) );
				float y2 = Float.parseFloat( word.getString( "y2" ) );
				
				// Y values are flipped against pageHeight, and min/max makes the smaller value the
				// top whichever order the index lists them in; e.g. height 800, y1 100 and y2 120
				// give top 680 and bottom 700.
				ret.rects[ i ] = new PdfTextRect( val,
												  idx,
												  pageWidth,
												  pageHeight,
												  x1,
												  Math.min( pageHeight - y1, pageHeight - y2 ),
												  x2,
												  Math.max( pageHeight - y1, pageHeight - y2 ));
			}
		}
		catch(Throwable e)
		{
			// A read or parse failure leaves an index with no rects and empty lowerText, so
			// searches on this page find nothing; text may still hold words appended before the
			// failure.
			ret.rects = new PdfTextRect[ 0 ];
			ret.lowerText.setLength( 0 );
		}
		
		return ret;
	}
	
	
}
