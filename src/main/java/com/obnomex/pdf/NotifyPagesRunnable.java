/*
 * Reloads the reader activity's overlay selection when an overlay exists, and does nothing while
 * it is null.
 */
package com.obnomex.pdf;

final class NotifyPagesRunnable implements Runnable {
	final PdfReaderActivity activity;


	NotifyPagesRunnable(PdfReaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (this.activity.overlay != null) {
			this.activity.overlay.reloadSelection();
		}
	}
}
