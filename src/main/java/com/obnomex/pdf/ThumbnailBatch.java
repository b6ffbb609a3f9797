/*
 * Saves thumbnails for a set of raw page indices and tracks them until every file is written. The
 * constructor asks the cache group for one file per page, keyed by its first logical page index.
 * The render cache then saves a PNG tile sized by the page's orientation, with this batch as
 * listener. Each saved file is removed from the pending list; when the list empties, or no file
 * was requested, progress is dismissed and the overlay is reloaded on the UI thread. A null file
 * aborts the batch.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;

import com.obnomex.p4p.cache.CacheFile;
import com.obnomex.pdf.engine.PageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ThumbnailBatch implements ThumbnailListener {
	final PdfReaderActivity activity;
	List<File> pendingFiles;
	String prefix;
	int[] pageIndices;

	public ThumbnailBatch(final PdfReaderActivity activity, final int[] pageIndices) {
		this.activity = activity;
		this.pendingFiles = new ArrayList<File>();
		this.prefix = "";
		this.pageIndices = pageIndices;
		boolean anyFile = false;

		for (int i = 0; i < pageIndices.length; ++i) {
			final PageView page = PdfReaderActivity.getPageItems()[pageIndices[i]];
			final int pageNumber = page.getLogicalPageIndexes()[0];
			final CacheFile item = PdfReaderActivity.downloadManager.addItem(null, pageNumber);
			if ((item != null) && (item.getFile() != null)) {
				final File file = item.getFile();
				this.pendingFiles.add(file);
				anyFile = true;

				// Landscape pages use toolbarHeightLarge as the width; the height is always
				// toolbarShadowHeight.
				final int targetWidth = page.isLandscape() ? activity.toolbarHeightLarge
				                                                 : activity.toolbarHeight;
				PdfReaderActivity.getRenderCache().saveTile(
				    this.pageIndices[i], targetWidth, this.activity.toolbarShadowHeight, file,
				    Bitmap.CompressFormat.PNG, 100, this);
			}
		}
		if (!anyFile) {
			this.activity.dismissProgress();
			this.activity.runOnUiThread(new BatchCompleteRunnable(this));
		}
	}

	@Override
	public final synchronized void onThumbnailSaved(final File file) {
		if (file == null) {
			this.activity.pendingLoad = null;
			this.activity.dismissProgress();
			this.activity.runOnUiThread(new BatchResetRunnable(this));

			this.pendingFiles = null;
			this.pageIndices = null;
		} else if (this.pendingFiles != null) {
			for (Iterator<File> iterator = this.pendingFiles.iterator(); iterator.hasNext(); ) {
				final File pendingFile = iterator.next();
				boolean match;
				match = file.equals(pendingFile);
				if (match) {
					iterator.remove();
				}
			}
			if (this.pendingFiles.isEmpty()) {
				this.activity.pendingLoad = null;
				this.activity.dismissProgress();
				this.activity.runOnUiThread(new BatchCompleteRunnable(this));
			}
		}
	}
}
