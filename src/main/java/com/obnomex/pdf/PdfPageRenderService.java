/*
 * Renders one page of a local document into an image file on the IntentService worker thread,
 * handling one request at a time. Each RENDER_PAGE intent carries the document directory, the
 * target file, the page index and a requested size. The outcome is announced on EventBus as
 * RENDER_SUCCESS or RENDER_FAILED with the target path. The opened document is kept between
 * intents and replaced only when a different directory is requested. When the service is
 * destroyed, that document is released and the process exits.
 */
package com.obnomex.pdf;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;

import com.obnomex.events.EventBus;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PageView;
import com.obnomex.pdf.engine.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;

public class PdfPageRenderService extends IntentService {

	public static final String TAG = PdfPageRenderService.class.getSimpleName();
	
	protected PdfDocument document = null;
	protected Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
	protected int quality = 80;
	
	 
	public PdfPageRenderService() 
	{
		super( "PageRenderService" );
	}
	
	private boolean renderPage( final Bundle args )
	{
		File pdfDir = null;
		File coverFile = null;
		
		String tmp = args.getString( "dirPath", "" );
		if ( !tmp.isEmpty() )
			pdfDir = new File( tmp );
		
		tmp = args.getString( "coverFile", "" );
		if ( !tmp.isEmpty() )
			coverFile = new File( tmp );
		
		// All of these cases end in a failure broadcast: the directory must exist, the target path
		// must be non-empty, and the page index must be 0 or more and below the page count.
		if ( pdfDir == null || !pdfDir.exists() || coverFile == null )
			return false;
				
		int idx = args.getInt( "rawPageIndex", -1 );
		if ( idx < 0 )
			return false;
		
		int w = args.getInt( "imageWidth", -1 );
		int h = args.getInt( "imageHeight", -1 );
		// The request is rejected only when both sizes are negative. With 0 for both, no branch
		// below matches and the page keeps its current size.
		if ( w < 0  && h < 0 )
			return false;
		
		if ( !this.openDocument( pdfDir ) )
			return false;
		
		if ( idx >= this.document.getPageCount() )
			return false;
		
		final PageView page = this.document.getPage( idx );
		final Rect pageBounds = new Rect();
		
		if ( w < 0 && h > 0 )
		{
			page.setHeight( h );
		}
		else if ( w > 0 && h < 0 )
		{
			page.setWidth( w );
		}
		else if ( w > 0 && h > 0 )
		{
			// When both sizes are given, height wins and width is only clamped. For example, w=200
			// and h=300 sets the height to 300, then narrows the page to 200 only if it came out
			// wider.
			page.setHeight( h );
			
			if ( page.getWidth() > w )
				page.setWidth( w );
		}
		
		pageBounds.set( 0, 0, page.getWidth(), page.getHeight() );
		
		Bitmap cover = Bitmap.createBitmap( pageBounds.width(), pageBounds.height(), Bitmap.Config.ARGB_8888 );
		if ( cover == null )
			return false;
		
		boolean compressSuccess = false;
		FileOutputStream outStream = null;
		
		try 
		{
			// Renders the full page area from offset 0,0 into the whole bitmap, then writes it
			// with the class's compress format and quality.
			page.getDocument().renderPage2( idx, cover, pageBounds.width(), pageBounds.height(), pageBounds.left, pageBounds.top, pageBounds.width(), pageBounds.height() );
			
			outStream = new FileOutputStream( coverFile );
			compressSuccess = cover.compress( this.format, this.quality, outStream );
			
			try 
			{
				outStream.close();
			}
			catch( Throwable t ) {}
			
			return compressSuccess;
		}
		catch ( Throwable t ) {}
		
		try 
		{
			outStream.close();
		}
		catch( Throwable t ) {}
		
		return false;
	}
	
	private boolean openDocument( final File pdfDir )
	{
		if ( !pdfDir.exists() )
			return false;
		
		// Reuses the open document when the absolute path matches, avoiding a reopen for
		// consecutive pages of one issue.
		if ( this.document != null && this.document.getPath().equals( pdfDir.getAbsolutePath() ) )
			return true;
		
		if ( this.document != null )
		{
            try 
            { 
				this.document.release( false );
			}
            catch( Throwable t ) {}
		}
		
		try
		{
			// Opens the document at the thumbnail width, and the success of open() becomes the
			// method's result.
			this.document = new PDFCore( pdfDir.getAbsolutePath(), PdfReader.thumbWidth );
			return this.document.open();
		}	
		catch ( Throwable t ) {}
		
		return false;
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		if ( this.document != null )
		{
            try 
            { 
            	this.document.release( true );
            }
            catch( Throwable t ) {}
		}
		
		// Ends the whole process once the service is destroyed, after the document release above.
		System.exit( 0 );
	}
	
	
	@Override
	protected void onHandleIntent( final Intent intent ) 
	{
		final Bundle args = intent.getExtras();
		
		final String action = intent.getAction();
		// Intents with another action or no extras are dropped silently, with neither broadcast
		// sent.
		if ( !action.equals( "com.obnomex.pdfPageRenderService.RENDER_PAGE" ) || args == null )
			return;
	
		final String coverPath = args.getString( "coverFile", "" );
		
		try 
		{
			boolean status = this.renderPage( args );
			
			if ( status )
			{
				EventBus.postBroadcast( "com.obnomex.pdfPageRenderService.RENDER_SUCCESS", coverPath );
				return;
			}
		}		
		catch ( Throwable e ) {}
		
		// Reached when renderPage returns false or throws.
		EventBus.postBroadcast( "com.obnomex.pdfPageRenderService.RENDER_FAILED", coverPath );
	}

}
