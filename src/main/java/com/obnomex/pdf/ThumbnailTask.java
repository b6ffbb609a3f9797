/*
 * Saves a page image as a bookmark in the background while a saving message is shown. With cloud
 * sync on, it creates a cut-out for the issue, group, release date and page and saves it through
 * CloudBookmarkManager. Otherwise it fits the image into a box derived from the toolbar sizes and
 * stores it in the cache group under the first logical page index. The bookmark_saved dialog
 * appears only if the save succeeds.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.obnomex.R;
import com.obnomex.base.AppConfig;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.pdf.engine.PageView;

public final class ThumbnailTask extends AsyncTask {
	final PdfReaderActivity activity;
	int pageNumber;
	PageView page;
	Bitmap bitmap;

	public ThumbnailTask(final PdfReaderActivity activity, final Bitmap bitmap, final PageView page) {
		this.activity = activity;
		this.bitmap = bitmap;
		this.pageNumber = page.getLogicalPageIndexes()[0];
		this.page = page;
	}

	private Boolean createThumbnail() {
		if (AppConfig.cloudSyncEnabled) {
			CloudBookmark cb = CloudBookmarkManager.getBookmarkStore().createCutOut(
			    this.bitmap, this.activity.getIssueId(), this.activity.getGroupId(), this.activity.getReleaseDate(),
			    this.page.getPageIndex()
			);

			return CloudBookmarkManager.getInstance().saveBookmark(cb);
		} else {
			if (PdfReaderActivity.downloadManager == null) {
				// Without a cache group there is nowhere to store the image, so the save fails.
				return false;
			} else {
				try {
					int maxW = this.activity.toolbarHeight;
					int maxH = this.activity.toolbarShadowHeight;
					final int bW = this.bitmap.getWidth();
					final int bH = this.bitmap.getHeight();
					if (bW > bH) { //Landscape source
						maxW = this.activity.toolbarHeightLarge;
					}

					Bitmap scaledImage;
					// An image already inside the box is stored as it is; images are never
					// enlarged.
					if ((bW <= maxW) && (bH <= maxH)) {
						scaledImage = this.bitmap;
					} else {
						// Comparing aspect ratios picks the limiting side: 400x200 into a 100x100
						// box has ratio 2 at least 1, giving 100x50.
						if (((float) bW / bH) >= ((float) maxW / maxH)) {
							scaledImage = Bitmap.createScaledBitmap(this.bitmap, maxW, (bH * maxW / bW), true);
						} else {
							scaledImage = Bitmap.createScaledBitmap(this.bitmap, (bW * maxH / bH), maxH, true);
						}
					}
					return PdfReaderActivity.downloadManager.createItem(scaledImage, this.pageNumber) != null;
				} catch (final Throwable e) {
					return false;
				}
			}
		}
	}

	@Override
	protected final Object doInBackground(Object[] data) {
		return createThumbnail();
	}

	@Override
	protected final void onPreExecute() {
		this.activity.showProgressMessage(R.string.saving_bookmark);
	}

	@Override
	protected final void onPostExecute(Object data) {
		// The saved message shows only when the save succeeded.
		this.activity.dismissProgress();
		if (Boolean.TRUE.equals(data)) {
			this.activity.showMessageDialog(0, R.string.bookmark_saved, R.string.ok, null);
		}
	}
}
