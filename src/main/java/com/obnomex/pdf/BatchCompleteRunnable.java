/*
 * Posted by ThumbnailBatch to the UI thread when a batch ends; it reloads the overlay selection if
 * an overlay exists.
 */
package com.obnomex.pdf;

final class BatchCompleteRunnable implements Runnable {
	final ThumbnailBatch batch;


	BatchCompleteRunnable(ThumbnailBatch batch) {
		this.batch = batch;
	}

	@Override
	public final void run() {
		if (this.batch.activity.overlay != null) {
			this.batch.activity.overlay.reloadSelection();
		}
	}
}
