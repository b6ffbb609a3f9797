/*
 * Opens a PDF through native methods and serves page sizes and tile rendering to the engine. open
 * calls openFile, then builds one PageView per page from the native width and height, and release
 * frees the native file and resets the state. The state-changing calls are synchronized. The
 * native side keeps a selected page: addRecent changes it, and renderPage2 renders that page with
 * renderSelectedPage. When built with a CachedPdfDocument, page numbers are forced to 0 and
 * addRecent is also forwarded to it.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.SearchJob;
import com.obnomex.pdf.engine.search.SearchListener;

import java.io.File;

/**
 * JNI wrapper around the native "pdf" library.
 */
public class PDFCore implements PdfDocument {

	/**
	 * Static and shared by all instances; the file-name constructor overwrites it when the parent
	 * directory name parses as an integer.
	 */
	public static int fileId;
	static {

		System.loadLibrary( "pdf" );
		fileId = -1;
	}
	private CachedPdfDocument pageListener = null;

	private int resolution = 16, selectedPage = -1, pageCount;
	private PageView[] pages;
	private long lastRenderTime;
	private File directory, file;
	private String name, path;

	private boolean hasListener() { return pageListener != null; }

	/**
	 * Opens the file and returns its number of pages.
	 */
	private native int openFile( String path, int resolution );
	
	/**
	 * Releases the native resources of the open file.
	 */
	private native void releaseFile();

	/**
	 * Returns the width of a page.
	 */
	private native int getPageWidth( int page );
	
	/**
	 * Returns the height of a page.
	 */
	private native int getPageHeight( int page );
	
	/**
	 * Selects the current page.
	 */
	private native void selectPage( int page );
	
	/**
	 * Renders a tile of the given page into the bitmap.
	 */
	private native boolean renderPage( int page, Bitmap bmp, int deltaX, int deltaY, int width, int height, int bmpWidth, int bmpHeight );

	/**
	 * Renders a tile of the selected page into the bitmap.
	 */
	private native boolean renderSelectedPage( Bitmap bmp, int deltaX, int deltaY, int width, int height, int bmpWidth, int bmpHeight );

	public PDFCore( CachedPdfDocument list, File f, int resolution ){

		this.file = f;
		path = f.getAbsolutePath();
		directory = f.getParentFile();
		name = directory.getName()+".pdf";
		this.resolution = 16;
		pageListener = list;
	}
	public PDFCore( String fileName, int resolution ) {

		path = fileName;
		file = new File( path );
		directory = file.getParentFile();
		// Takes the parent directory name up to its first '.', unless the '.' is at index 0.
		// Example: directory "123.x" gives fileId 123 and name "123.pdf"; a non-numeric name
		// leaves fileId unchanged.
		if( ( name = directory.getName() ).indexOf( '.' ) > 0 ) name = name.substring( 0, name.indexOf( '.' ) );
		try{ fileId = Integer.parseInt( name );
		} catch( Throwable exc ){}
		name += ".pdf";
		this.resolution = resolution;
	}

	@Override
	public final SearchJob search( String text, SearchListener task ){ return null; }
	@Override
	public final String getPath(){ return path; }
	@Override
	public synchronized final void addRecent( int page ){
		if( hasListener() ){

			pageListener.addRecent( page );
			page = 0;
		}
		// Skips the native call when the page is already selected.
		if( selectedPage == page ) return;
		selectPage( page );
		selectedPage = page;
	}
	@Override
	public synchronized final void release( boolean addRec ){
		// With addRec true nothing is released and the pages stay.
		if( addRec ) return;
		releaseFile();
		pages = null;
		pageCount = -1;
		selectedPage = -1;
	}
	@Override
	public synchronized final boolean renderPage2( int page, Bitmap bmp, int deltaX, int deltaY, int width, int height, int bmpWidth, int bmpHeight ){

		boolean succes;
		if( hasListener() ) page = 0;
		System.currentTimeMillis();
		// The selected page goes through renderSelectedPage and any other page through renderPage.
		if( page != selectedPage ) succes = renderPage( page, bmp, deltaX, deltaY, width, height, bmpWidth, bmpHeight );
		else succes = renderSelectedPage( bmp, deltaX, deltaY, width, height, bmpWidth, bmpHeight );
		System.currentTimeMillis();
		return succes;
	}

	@Override
	public final PageView getPage( int number ) { return pages == null ? null : pages[number]; }
	@Override
	public synchronized final boolean open(){
		try{ pageCount = openFile( path, resolution );
			// A zero or negative page count, or any Throwable while opening, reports failure.
			if( pageCount <= 0 ) return false;
			pages = new PageView[pageCount];
			for( int i = 0; i < pageCount; i++ ) pages[i] = new PageView( this, i, getPageWidth( i ), getPageHeight( i ) );
			return true;
		} catch( Throwable exc ){}
		return false;
	}
	@Override
	public final int getPageCount(){ return pageCount; }
	@Override
	public final PageView[] getPages(){ return pages; }
	/**
	 * Returns the parent directory, not the PDF file.
	 */
	@Override
	public final File getFile(){ return directory; }
	@Override
	public final boolean isAvailable(){ return false; }
	@Override
	public final void cancel(){}
}
