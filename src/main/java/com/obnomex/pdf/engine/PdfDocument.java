package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.SearchProvider;

import java.io.File;

public interface PdfDocument extends SearchProvider {

	/**
	 * Called when a page is added in a recent, may for example
	 * be used to make sure this page is not "closed".
	 * 
	 * @param pageIndex page index
	 */
	void addRecent(int pageIndex);
	
	/**
	 * Renders a page of the document into the given bitmap.
	 * 
	 * @return true if the page was rendered
	 */
	boolean renderPage2(int pageIndex, Bitmap bitmap, int width, int height, int pageWidth, int pageHeight, int userWidth, int userHeight);

	/**
	 * With keepOpen true an implementation may keep its state; false releases it.
	 */
	void release(boolean keepOpen);

	File getFile();

	String getPath();

	int getPageCount();

	/**
	 * May return null once the document has been released.
	 */
	PageView getPage(int position);

	PageView[] getPages();

	/** 
	 * Attempts to open the Document. 
	 * 
	 * @return true if it was successful, or false for failure
	 */
	boolean open();
	
}
