/*
 * Routes WebView link clicks: a blocking interceptor or a link the base class handles is consumed,
 * any URL starting with "http" (https included) opens in InappBrowserActivity with this client's
 * title and external flag, and other schemes return false so the WebView loads them itself.
 */
package com.obnomex.base;

import android.content.Context;
import android.webkit.WebView;

public final class ExternalLinkClient extends LinkInterceptClient
{
	public ExternalLinkClient(String title, boolean external) {
		this.title = title;
		this.external = external;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (this.interceptor != null && this.interceptor.isBlocked()) {
			return true;
		} else if (super.shouldOverrideUrlLoading(view, url)) {
			return true;
		} else if (url.startsWith("http")) {
			Context context;
			// The current activity is preferred as the launch context; the WebView's own context
			// is the fallback.
			if ((context = App.getInstance().getCurrentActivity()) == null) {
				context = view.getContext();
			}

			InappBrowserActivity.start(context, url, this.title, this.external);
			return true;
		} else {
			return false;
		}
	}

	protected boolean external;
	protected UrlLoadingFilter interceptor;
	protected String title;
}
