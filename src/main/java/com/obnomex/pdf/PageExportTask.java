/*
 * Runs once the permission manager reports the export permissions granted. It builds one cache
 * file per selected page and shows a progress display for a share task. It then asks the render
 * cache to write each page as a quality-85 JPEG into its file, passing that same task each time.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;

import com.obnomex.base.App;
import com.obnomex.pdf.engine.PageView;
import com.obnomex.resource.Strings;

import java.io.File;

final class PageExportTask
implements Runnable {

	final PageListAdapter adapter;

	PageExportTask(PageListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void run() {
		final File cache = App.getInstance().getExternalCacheDir();
		final int fileCount = this.adapter.selectedPages.length;
		final File[] file = new File[fileCount];
		// File i always pairs with selectedPages[i]; the second loop depends on this shared order
		// when it hands each file to saveTile.
		for (int index = 0; index < fileCount; index++)
			file[index] = new File(cache, String.format(((PageListAdapter) this.adapter).activity.getString(Strings.exportFileName), this.adapter.selectedPages[index]));

		ShareFilesTask task = this.adapter.createExportTask(file, this.adapter.getActivity().getVisibleLogicalPageNumbers());
		this.adapter.activity.showProgress(Strings.exportProgress, task);

		for (int index = 0; index < fileCount; ++index) {
			// Portrait pages are saved at highWidth and others at lowWidth, both at the shared
			// export height.
			final PageView page = PdfReaderActivity.getInstance().getActiveDocument().getPage(this.adapter.selectedPages[index]);
			((PdfReaderActivity) this.adapter.activity).getRenderCache().saveTile(this.adapter.selectedPages[index], page.isPortrait() ? this.adapter.highWidth : this.adapter.lowWidth, this.adapter.height, file[index], Bitmap.CompressFormat.JPEG, 85, task);
		}
	}
}
