/*
 * Connects the SSO WebView to the session. Every finished page gets the device parameters
 * injected, and every navigation is first offered to the session's URL handler. A handled URL
 * closes the hosting activity and is not loaded, while other URLs fall through to the default
 * handling. The error callbacks only pass on to the defaults.
 */
package com.obnomex.p4p.sso;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.base.App;

final class SsoWebViewClient extends WebViewClient
{
	final SSOWebViewActivity activity;

	SsoWebViewClient(SSOWebViewActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);

		App.get();
		// Parameters are injected after every load, since each new page starts without the earlier
		// setParams call.
		SsoConfig.injectParams(view);
	}

	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
	{
		super.onReceivedError(view, request, error);
	}

	@Override
	public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
	{
		super.onReceivedHttpError(view, request, errorResponse);
	}

	@Override
	public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	{
		super.onReceivedSslError(view, handler, error);
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		SsoConfig ssoSession = App.get().getSsoSession();
		if (ssoSession.handleWebviewUrl(url))
		{
			// The view is passed only to fit closeActivity's click-handler signature. Closing also
			// logs out if a login flow is flagged active.
			activity.closeActivity(view);
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}
}
