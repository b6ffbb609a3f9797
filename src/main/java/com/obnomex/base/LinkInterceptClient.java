/*
 * Intercepts WebView navigation. A URL that HandlerRegistry matches goes to its handler and is
 * consumed (returns true), so the WebView never loads it. Any other URL gets the default
 * WebViewClient behaviour.
 */
package com.obnomex.base;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.engine.HandlerRegistry;
import com.obnomex.engine.UrlHandler;

public class LinkInterceptClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		// check if there is a responsible url handler
		App.getInstance();
		UrlHandler handler = HandlerRegistry.findHandler(url);
		if (handler != null) {
			handler.handleUrl(url);
			return true;
		}

		// delegate to super
		return super.shouldOverrideUrlLoading(view, url);
	}

}
