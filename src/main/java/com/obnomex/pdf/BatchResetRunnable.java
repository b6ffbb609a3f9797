/*
 * Posted by ThumbnailBatch to the UI thread when a save reports a null file; it reloads the
 * overlay selection if an overlay exists.
 */
package com.obnomex.pdf;

final class BatchResetRunnable implements Runnable {
	final ThumbnailBatch batch;


	BatchResetRunnable(ThumbnailBatch batch) {
		this.batch = batch;
	}

	@Override
	public final void run() {
		if (this.batch.activity.overlay != null) {
			this.batch.activity.overlay.reloadSelection();
		}
	}
}
