/*
 * WebView client for the login fragment. It injects SSO parameters into each loaded page and
 * intercepts navigation. A link is checked first for registration tracking, then by the SSO
 * session, then against the app's obnomex scheme, and anything left goes to the default handling.
 * The error callbacks only call the base implementation.
 */
package com.obnomex.munchenmerkur;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.munchenmerkur.b.AnalyticsHelper;
import com.obnomex.base.App;
import com.obnomex.base.DeviceSettings;
import com.obnomex.p4p.sso.SsoConfig;

final class LoginWebViewClient extends WebViewClient
{
	final LoginFragment loginFragment;
	LoginWebViewClient(LoginFragment loginFragment)
	{
		this.loginFragment = loginFragment;
	}


	@Override
	public final void onPageFinished(WebView view, String url)
	{
		super.onPageFinished( view, url );
		App.getInstance();
		// This is called for every page that finishes loading, so each page receives the
		// parameters.
		SsoConfig.injectParams( view );
	}


	@SuppressWarnings("deprecation")
	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		super.onReceivedError( view, errorCode, description, failingUrl );
	}

	@Override
	public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
	{
		super.onReceivedError( view, request, error );
	}

	@Override
	public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
	{
		super.onReceivedHttpError( view, request, errorResponse );
	}


	@Override
	public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	{
		super.onReceivedSslError( view, handler, error );
	}


	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// Tracking does not consume the URL; the URL still goes through the checks below.
		if (url.contains( "/registrieren/vielen-dank/app" ))
		{
			// track successful registration
			AnalyticsHelper.trackContentSelection( "Registrierung", DeviceSettings.getAppVersion( loginFragment.getActivity() ), null );
		}

		// A URL the SSO session handles is consumed. When the layout has no next button, the
		// activity's back press is also triggered to leave the login screen.
		if (App.getInstance().getSsoSession().handleWebviewUrl( url ))
		{
			if( loginFragment.nextButton == null ) ((MainActivity) loginFragment.getActivity()).onBackPressed();
			return true;
		}

		// Only the exact queries "agb" and "datenschutz" open popups; other obnomex links fall
		// through to the default handling.
		if (url.startsWith( "obnomex://" )) {
			String query = url.replaceFirst( "obnomex://", "" );
			if (query.equals( "agb" ))
			{
				((MainActivity) loginFragment.getActivity()).showUrlPopup( "termsOfUse" );
				return true;
			}
			else if (query.equals( "datenschutz" ))
			{
				((MainActivity) loginFragment.getActivity()).showUrlPopup( "privacy" );
				return true;
			}
		}
		// Everything not handled above gets the default WebViewClient behaviour.
		return super.shouldOverrideUrlLoading( view, url );
	}
}
