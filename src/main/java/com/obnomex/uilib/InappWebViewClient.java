/*
 * Web view client for dialog pages: links the LinkInterceptClient base does not claim are opened
 * as VIEW intents through the dialog instead of in the web view.
 */
package com.obnomex.uilib;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.obnomex.base.LinkInterceptClient;

public final class InappWebViewClient extends LinkInterceptClient {
	final InappMessageDialog dialog;

	public InappWebViewClient(InappMessageDialog dlg) {
		this.dialog = dlg;
	}

	public final boolean shouldOverrideUrlLoading(WebView view, String linkUrl) {
		if (super.shouldOverrideUrlLoading(view, linkUrl)) {
			return true;
		}
		boolean linkWillBeHandledByWebView = false;
		if (linkUrl != null) {
			try {
				Intent intent = new Intent("android.intent.action.VIEW", Uri
						.parse(linkUrl));
				this.dialog
						.startActivity(intent);
				return true;
			} catch (Throwable localThrowable) {
				return linkWillBeHandledByWebView;
			}
		}
		return false;
	}
}
