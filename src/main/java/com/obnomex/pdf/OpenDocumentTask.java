/*
 * Opens a PDF on a background thread and publishes the result into PdfReaderActivity's static
 * fields. A directory with a URL template opens as a CachedPdfDocument and also starts
 * PdfPPDService; anything else opens through PDFCore at the thumbnail width. On success it loads
 * annotations when the activity has media, sets up the cache group when cloud sync is off, and
 * builds the layout engine. onPostExecute then publishes the document or clears document, cache
 * group and annotations, calls finishSetup and clears loadTask.
 */
package com.obnomex.pdf;

import android.os.AsyncTask;

import com.obnomex.base.AppConfig;
import com.obnomex.p4p.cache.BitmapCache;
import com.obnomex.p4p.cache.CacheGroup;
import com.obnomex.p4p.cache.EmptyCacheGroup;
import com.obnomex.p4p.model.Annotations;
import com.obnomex.pdf.engine.CachedPdfDocument;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PdfDocument;

import java.io.File;

public final class OpenDocumentTask extends AsyncTask {
        final PdfReaderActivity activity;
        PdfDocument document = null;


        public OpenDocumentTask(final PdfReaderActivity activity) {
            this.activity = activity;
        }

        private Boolean openDocument(final File ... data) {
        	try {
                // Only the first file passed to execute is used.
                final File file = data[0];
                final PdfReaderActivity activity = this.activity;

    			PdfDocument document;
    			if (file.isDirectory() && (activity.getUrlTemplate() != null)) {
    				document = new CachedPdfDocument(file);
    				if (document.open()) {
    					PdfPPDService.startOpening(
    					    activity, activity.getFile(), activity.getAkamaiUrlTemplate(), activity.getUrlTemplate(),
    					    activity.isSecureDownload(), true);
    				} else {
    					document = null;
    				}
    			} else {
        			document = new PDFCore(file.getAbsolutePath(), PdfReader.thumbWidth);
    				if (!document.open())
    					document = null;
    			}
    			this.document = document;
    			if (document != null) {
    				if (activity.hasMedia()) {
    					Annotations.prepare(document.getFile().getParentFile());
    					PdfReaderActivity.annotations = Annotations.load(document.getFile());
    				}

    				if (!AppConfig.cloudSyncEnabled) {
				        CacheGroup cacheGroup;
					        // A BitmapCache group is loaded only when no cache group is set yet
					        // and the activity has a bookmarks prefix; otherwise an
					        // EmptyCacheGroup is stored.
					        if ((PdfReaderActivity.downloadManager == null) && (activity.getBookmarksPrefix() != null)) {
						        BitmapCache.init(activity.getBaseContext());
						        cacheGroup = BitmapCache.getInstance().loadGroup(activity.getBookmarksPrefix());
					        } else {
					            cacheGroup = new EmptyCacheGroup();
					        }
    	            		PdfReaderActivity.downloadManager = cacheGroup;
    				}
    				PdfReaderActivity.layoutEngine = activity.createLayoutEngine(document);
    				return true;
    			} else {
    				return false;
    			}
			} catch (final Throwable e) {
				return false;
			}
        }

	    @Override
	    protected final Object doInBackground(final Object[] data) {
		    return openDocument((File[]) data);
	    }

	    @Override
        protected final void onPostExecute(final Object data) {
			final Boolean result = (Boolean) data;
			if (result.booleanValue()) {
				// The document becomes visible to the rest of the reader only here, on the UI
				// thread, after success.
				PdfReaderActivity.document = this.document;
			} else {
				PdfReaderActivity.downloadManager = null;
				PdfReaderActivity.document = null;
				PdfReaderActivity.annotations = null;
			}
			this.activity.finishSetup(result.booleanValue(), null);
			this.activity.loadTask = null;
        }
    }
