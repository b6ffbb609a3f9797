/*
 * Tells the index activity's adapter, when one is set, that its data changed so the list rebinds
 * its rows.
 */
package com.obnomex.pdf;

final class NotifyAdapterRunnable implements Runnable {
	final PdfIndexActivity activity;


	NotifyAdapterRunnable(PdfIndexActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (this.activity.adapter != null) {
			this.activity.adapter.notifyDataSetChanged();
		}
	}
}
