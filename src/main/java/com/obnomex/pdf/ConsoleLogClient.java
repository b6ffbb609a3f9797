/*
 * Writes each JavaScript console message from the web view to the info log under
 * PdfHTML5Activity.TAG4, in the form source/line:N/msg: text.
 */
package com.obnomex.pdf;

import android.util.Log;
import android.webkit.WebChromeClient;

final class ConsoleLogClient extends WebChromeClient {
	final PdfHTML5Activity activity;


	ConsoleLogClient(final PdfHTML5Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onConsoleMessage(final String msg, final int lineNumber, final String sourceId) {
		Log.i(
		    PdfHTML5Activity.TAG4, sourceId + "/line:" + String.valueOf(lineNumber) + "/msg: " + msg);
	}
}
