/*
 * Shows the single sign-on pages in a WebView that has its cache, form data and history cleared,
 * JavaScript enabled, and pages scaled to fit. The intent supplies a title and an entry point, and
 * for the login entry point the session's login URL is loaded. SsoWebViewClient watches navigation
 * and calls closeActivity once the session accepts a URL, and back presses go through the same
 * method.
 */
package com.obnomex.p4p.sso;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obnomex.base.App;
import com.obnomex.base.P4PActivity;
import com.obnomex.resource.anim;
import com.obnomex.resource.id;
import com.obnomex.resource.layout;

public class SSOWebViewActivity extends P4PActivity
{
	private TextView titleView;
	private WebView webView;
	private String title, entryPoint;
	/**
	 * This flag is static, so all instances share it; when it is set, closeActivity logs out and
	 * clears it.
	 */
	private static boolean loginFlowActive = false;
	WebViewClient webViewClient = new SsoWebViewClient(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(layout.activity_sso_webview);

		webView = (WebView) findViewById(id.sso_webview);

		webView.clearCache(true);
		webView.clearFormData();
		webView.clearHistory();
		webView.setScrollContainer(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setInitialScale(1);

		// setDisplayZoomControls exists only from API 11. It hides the on-screen zoom buttons but
		// keeps pinch zoom.
		if (Build.VERSION.SDK_INT >= 11)
			webView.getSettings().setDisplayZoomControls(false);

		titleView = (TextView) findViewById(id.sso_title);

		title = (getIntent().hasExtra("EXTRA_TITLE")) ? getIntent().getStringExtra("EXTRA_TITLE") : null;

		titleView.setText(title);

		webView.setWebViewClient(webViewClient);

		// The extra is required, since it is compared with equals right below.
		entryPoint = getIntent().getStringExtra("EXTRA_ENTRY_POINT");

		// Any other entry point leaves the WebView empty.
		if (entryPoint.equals("login"))
			webView.loadUrl(App.get().getSsoSession().getLoginUrl());

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		closeActivity(null);
	}

	public void closeActivity(View v)
	{
		if (loginFlowActive)
		{
			loginFlowActive = false;
			App.get().logoutSso();
		}
		finish();
		// An enter animation of 0 keeps the incoming screen still while this one plays sso_exit.
		overridePendingTransition(0, anim.sso_exit);
	}

}
