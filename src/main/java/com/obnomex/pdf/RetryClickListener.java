/*
 * Button listener for HtmlViewClient's load-error dialog; a click closes the HTML activity through
 * closeActivity(null) and does not reload the page.
 */
package com.obnomex.pdf;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener {
	final HtmlViewClient client;


	RetryClickListener(final HtmlViewClient client) {
		this.client = client;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int i) {
		this.client.activity.closeActivity(null);
	}
}
