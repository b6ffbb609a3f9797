/*
 * Reloads the overlay selection and ignores any failure, including a null overlay.
 */
package com.obnomex.pdf;

final class RefreshPagesRunnable implements Runnable {
	final PdfReaderActivity activity;


	RefreshPagesRunnable(PdfReaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		try {
			this.activity.overlay.reloadSelection();
		} catch (Throwable ignored) {}
	}
}
