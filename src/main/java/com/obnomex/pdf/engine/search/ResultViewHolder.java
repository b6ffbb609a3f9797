/*
 * Holds the views of one search result row and fills them in one of three modes: progress while
 * searching, the final count, or a result with thumbnail, page title and snippet. Thumbnails come
 * from the render cache with this holder as listener. When onPageRendered fires, a
 * ThumbnailUpdater is posted to the main thread to fill in the image.
 */
package com.obnomex.pdf.engine.search;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.RenderListener;
import com.obnomex.pdf.engine.Tile;

public class ResultViewHolder implements RenderListener
{
	final SearchResultsAdapter adapter;
	
	protected TextView titleView;
	protected TextView pageView;
	protected ImageView thumbView;
	protected ImageView altThumbView;
	
	protected SearchResult result;
	
	public ResultViewHolder(SearchResultsAdapter adapter , View v)
	{
		this.adapter = adapter;
		this.titleView = (TextView) v.findViewById( R.id.search_result_title );
		this.pageView = (TextView) v.findViewById( R.id.search_result_text );
		this.thumbView = (ImageView)v.findViewById( R.id.search_result_thumb );
		this.altThumbView = (ImageView)v.findViewById( R.id.search_result_thumb_alt );
	}
	
	/**
	 * Shows the in-progress row, titled from the adapter's pageNumbers, the logical pages being
	 * searched now; any error is swallowed and may leave the row partly updated.
	 */
	public void showLoading()
	{
		try
		{
			this.thumbView.setVisibility( View.GONE );
			this.altThumbView.setVisibility( View.GONE );
			
			this.titleView.setVisibility( View.VISIBLE );
			this.pageView.setVisibility( View.VISIBLE );
			
			this.titleView.setText( R.string.search_in_progress );
			this.pageView.setText( PdfReaderActivity.getInstance().getOverlay().formatTitle( adapter.pageNumbers ) );
		}
		catch(Throwable e){}
	}
	
	public void showCount( int resultCount )
	{
		try
		{
			this.thumbView.setVisibility( View.GONE );
			this.altThumbView.setVisibility( View.GONE );
			
			this.titleView.setVisibility( View.GONE );
			this.pageView.setVisibility( View.VISIBLE );
			
			// searchHint serves as a format string, with the result count as its only argument.
			this.pageView.setText( String.format( adapter.searchHint, resultCount  ) );
		}
		catch(Throwable e){}
	}
	
	public void bind( SearchResult result  )
	{
		this.result = result;
		
		// The tile is null when no thumbnail is ready, and the image is then cleared until a
		// rendered tile arrives through onPageRendered.
		Tile t = PdfReaderActivity.getInstance().getRenderCache().requestThumbTile( this.result.getPage().getPageIndex(), this );
		
		// Portrait and landscape pages use separate image views, and only the matching one is made
		// visible.
		if( this.result.getPage().isPortrait() )
		{
			this.thumbView.setVisibility( View.VISIBLE );
			this.altThumbView.setVisibility( View.GONE );
			this.thumbView.setImageBitmap( t != null ? t.getBitmap() : null );
		}
		else
		{
			this.thumbView.setVisibility( View.GONE );
			this.altThumbView.setVisibility( View.VISIBLE );
			this.altThumbView.setImageBitmap( t != null ? t.getBitmap() : null );
		}
		
		this.titleView.setVisibility( View.VISIBLE );
		this.pageView.setVisibility( View.VISIBLE );
		
		this.titleView.setText(PdfReaderActivity.getInstance().getOverlay().formatTitle( result.getPage().getLogicalPageNumbers() ) );
		this.pageView.setText( result.getSnippet() );
	}

	/**
	 * The view update is posted to the main looper, because Android views must be changed on the
	 * UI thread.
	 */
	@Override
	public final void onPageRendered(Tile tile, boolean finalRender) 
	{
		new Handler( Looper.getMainLooper() ).post( new ThumbnailUpdater( this, tile ) );
	}
}
