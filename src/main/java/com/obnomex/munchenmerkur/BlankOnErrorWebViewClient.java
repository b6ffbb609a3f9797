/*
 * WebView client that runs the default error handling and then replaces a page that failed to load
 * with an empty about:blank page.
 */
package com.obnomex.munchenmerkur;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class BlankOnErrorWebViewClient extends WebViewClient {
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		view.loadUrl("about:blank");
	}
}
