/*
 * Button handler for the browser's page-load error dialog; it runs no code, so pressing the button
 * only closes the dialog.
 */
package com.obnomex.base;

import android.content.DialogInterface;

final class ErrorDialogListener implements DialogInterface.OnClickListener
{
	ErrorDialogListener(BrowserWebClient webClient) {
		this.client = webClient;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}

	final BrowserWebClient client;
}
