/*
 * Shows the dialog returned by the reader activity's getConfirmDialog each time it runs.
 */
package com.obnomex.pdf;

final class ShowDialogRunnable implements Runnable {
	final PdfReaderActivity activity;


	ShowDialogRunnable(PdfReaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.getConfirmDialog().show();
	}
}
