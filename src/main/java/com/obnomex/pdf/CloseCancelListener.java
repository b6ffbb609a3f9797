/*
 * Closes the HTML activity through closeActivity(null) when HtmlViewClient's load-error dialog is
 * cancelled, for example with the back key.
 */
package com.obnomex.pdf;

import android.content.DialogInterface;

final class CloseCancelListener implements DialogInterface.OnCancelListener {
	final HtmlViewClient client;


	CloseCancelListener(final HtmlViewClient client) {
		this.client = client;
	}

	@Override
	public final void onCancel(final DialogInterface dialogInterface) {
		this.client.activity.closeActivity(null);
	}
}
