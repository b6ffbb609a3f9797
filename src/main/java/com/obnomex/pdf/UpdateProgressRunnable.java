/*
 * Shows how far a series of flagged steps has got on the progress overlay, and refreshes the page
 * overlay's data while it is shown.
 */
package com.obnomex.pdf;

final class UpdateProgressRunnable implements Runnable {
	final PdfReaderActivity activity;
	final boolean[] flags;


	UpdateProgressRunnable(PdfReaderActivity activity, boolean[] flags) {
		this.activity = activity;
		this.flags = flags;
	}

	@Override
	public final void run() {
		// Progress is one past the highest set flag and at least 1: {true,false,true,false} gives
		// 3 of 4.
		int progress = 1;
		for (int i = 0; i < this.flags.length; ++i) {
			if (this.flags[i])
				progress = i + 1;
		}
		if (this.activity.progressOverlay != null) {
			this.activity.progressOverlay.setProgress(this.flags.length, progress);
		}
		if (this.activity.isOverlayShown() && (this.activity.overlay != null)) {
			this.activity.overlay.notifyDataSetChanged();
		}
	}
}
