/*
 * Builds and launches the reader intent. The constructor sets the activity class, file path,
 * search flags and company id from PdfReader and AppConfig. Each setter adds one extra and returns
 * the builder for chaining, and start or startForResult fires the intent. Setters write straight
 * into the single Intent, so a later call for the same key replaces the earlier one.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obnomex.base.AppConfig;
import com.obnomex.p4p.account.PdfDocument;

import java.io.File;

public final class PdfIntentBuilder {

	/**
	 * Used only by start(); startForResult launches from the caller activity instead.
	 */
	Context context;
	Intent intent;
	PdfDocument document;
	
	/**
	 * Fills the launch intent with the file path, search flags and level; later setters only add
	 * extras, so the order of calls does not matter.
	 */
	protected PdfIntentBuilder(PdfReader config, Context context, File zippedPdfFile){
		this.context = context;
		
		// config.readerActivity chooses the activity class that receives every extra set below.
		intent = new Intent(context, config.readerActivity);
		
		intent.putExtra("PDF_FILE_PATH", zippedPdfFile.getAbsolutePath());
		// The two search extras follow different config flags: server search follows
		// useDownloadService and local search follows useLocalCache.
		intent.putExtra("SERVER_TEXT_SEARCH_ENABLED", config.useDownloadService);
		intent.putExtra("LOCAL_TEXT_SEARCH_ENABLED", config.useLocalCache);
		
		// document is held on this builder and never put in the intent, so setDocument has no
		// effect on what start() sends.
		intent.putExtra("COMPANY_ID", AppConfig.instance.level);
	}
	
	/*
	 * page indices are pointing to the actual sheet, not the page numbers being shown in the reader
	 */
	
	public final PdfIntentBuilder setStartRawPage(int rawStartPageIndex){
		// Raw page indices address the actual sheet in the file, not the page number the reader
		// displays.
		intent.putExtra("PDF_START_RAW_PAGE_IDX", rawStartPageIndex);
		return this;
	}
	
	public final PdfIntentBuilder setStartLogicalPage(int logicalStartPageIndex){
		// Logical and raw start pages use separate keys, so both can end up set on the same
		// intent.
		intent.putExtra("PDF_START_LOGICAL_PAGE_IDX", logicalStartPageIndex);
		return this;
	}
	
	public final PdfIntentBuilder setPreviewMaxPages(int maxPreviewPages){
		
		intent.putExtra("PDF_PREVIEW_MAX_PAGES", maxPreviewPages);
		return this;
	}
	
	public final PdfIntentBuilder setNoPreview(){
		// Zero preview pages is the value that means no preview; the same extra as
		// setPreviewMaxPages, so whichever is called last wins.
		intent.putExtra("PDF_PREVIEW_MAX_PAGES", 0);
		return this;
	}
	
	public final PdfIntentBuilder setDocument(PdfDocument d){
		// Only stored on the builder; nothing shown here reads it back.
		this.document = d;
		return this;
	}
	
	public final PdfIntentBuilder setTitle(String docTitle){
		intent.putExtra("PDF_TITLE", docTitle);
		return this;
	}
	public final PdfIntentBuilder setHasMedia(boolean hasMedia){
		intent.putExtra("PDF_HAS_MEDIA", hasMedia);
		return this;
	}
	
	/*
	 * prefix for the stored bookmarks; passing null removes the extra first
	 */
	public final PdfIntentBuilder setBookmarksPrefix(String prefix){
		// A null prefix removes the extra, but the following put then stores a null value under
		// the same key.
		if (prefix == null){
			intent.removeExtra("PDF_BOOKMARKS_PREFFIX");
		}
		intent.putExtra("PDF_BOOKMARKS_PREFFIX", prefix);
		return this;
	}
	
	public final PdfIntentBuilder setSendPageByEmail(boolean enable){
		intent.putExtra("PDF_SEND_PAGE_BY_EMAIL", enable);
		return this;
	}

	public final PdfIntentBuilder setPortrait50Zoom(boolean allow){
		// These two keys are in lower camel case, unlike the PDF_ keys, and the reader has to look
		// them up with exactly this spelling.
		intent.putExtra("pdfPortrait50zoom", allow);
		return this;
	}
	
	public final PdfIntentBuilder setLandscape50Zoom(boolean allow){
		intent.putExtra("pdfLandscape50zoom", allow);
		return this;
	}
	
	/**
	 * Returns the live intent, not a copy, so extras added to it before start are sent too.
	 */
	public final Intent getIntent(){
		return intent;
	}

	/**
	 * Any failure to launch, including a missing activity, is swallowed and reported only as
	 * false.
	 */
	public final boolean start(){
		try{
			context.startActivity(intent);
			return true;
		}catch(Throwable t){
			
		}
		// Reached only when startActivity threw.
		return false;
	}
	
	public final boolean startForResult(Activity caller, int requestCode){
		try{
			// Results come back with the request code passed in.
			caller.startActivityForResult(intent, requestCode);
			return true;
		}catch(Throwable t){
			
		}
		// Reached only when startActivityForResult threw.
		return false;
	}
}
