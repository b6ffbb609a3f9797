/*
 * Tells the pager adapter's current page that it scrolled to the stored page index, ignoring any
 * failure such as no current page yet.
 */
package com.obnomex.pdf;

final class PageLoadRunnable implements Runnable {
	final PdfReaderActivity activity;
	final int pageIndex;


	PageLoadRunnable(PdfReaderActivity activity, int pageIndex) {
		this.activity = activity;
		this.pageIndex = pageIndex;
	}

	@Override
	public final void run() {
		try {
			this.activity.pagerAdapter.currentPage.onPageScrolled(this.pageIndex);
		} catch (Throwable ignored) {}
	}
}
