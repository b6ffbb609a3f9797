/*
 * Applies the outcome of a web-text load on the WebView's thread. With both the text and a base
 * URL, it shows the text and hides both error messages. Otherwise it shows the general error when
 * the network is up, or the no-network message when it is down.
 */
package com.obnomex.munchenmerkur;

import android.view.View;

import com.obnomex.base.DeviceSettings;

final class ErrorViewUpdater implements Runnable {

	final String html;
	final String baseText;
	final InAppWebFragment host;

	ErrorViewUpdater(final InAppWebFragment host, String htmlText, String url) {
		super();
		this.host = host;
		this.html = htmlText;
		this.baseText = url;
	}

	@Override
	public final void run() {
		View errorView;
		int visibility;
		if (html != null && baseText != null) {
			// Stops any load still running before the text is put in its place.
			host.webView.stopLoading();
			host.webView.loadDataWithBaseURL(baseText, html, "text/html; charset=utf-8", "utf-8", null);
			host.errorNoNetworkText.setVisibility(View.INVISIBLE);
			visibility = View.INVISIBLE;
			errorView = host.errorText;
		} else {
			visibility = View.VISIBLE;
			errorView = DeviceSettings.isNetworkAvailable() ? host.errorText : host.errorNoNetworkText;
		}
		errorView.setVisibility(visibility);
	}
}
