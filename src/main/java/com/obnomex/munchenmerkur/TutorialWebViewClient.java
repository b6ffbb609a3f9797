/*
 * Tracks page loads in InAppWebFragment. A started page shows the progress bar and hides the back
 * bar. A finished page hides the progress bar and shows the back bar only when there is history
 * and the page is not the tutorial. mailto links go to a mail app instead of the WebView.
 */
package com.obnomex.munchenmerkur;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.obnomex.base.LinkInterceptClient;

final class TutorialWebViewClient extends LinkInterceptClient {
	/**
	 * True between onPageStarted and onPageFinished; it is only written in this class.
	 */
	boolean loading = false;

	final InAppWebFragment host;

	TutorialWebViewClient(final InAppWebFragment host) {
		super();
		this.host = host;
	}

	@Override
	public final void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);
		Log.e("TUTORIAL", "onPageFinished: " + url);
		host.progressBar.setVisibility(View.INVISIBLE);
		// Example: after one link is followed in the FAQ, canGoBack is true and currentUrl is
		// "faq", so the bar appears. When currentUrl equals tutorialUrl, the bar stays hidden.
		if (view.canGoBack() && !host.currentUrl.equals(host.tutorialUrl)) {
			host.bottomBar.setVisibility(View.VISIBLE);
		} else {
			host.bottomBar.setVisibility(View.GONE);
		}
		loading = false;
	}

	@Override
	public final void onPageStarted(final WebView view, final String url, final Bitmap icon) {
		super.onPageStarted(view, url, icon);
		loading = true;
		Log.e("TUTORIAL", "onPageStarted: " + url);
		host.progressBar.setVisibility(View.VISIBLE);
		host.bottomBar.setVisibility(View.GONE);
	}

	@Override
	public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {

		// Each mailto link returns true, even when no app can take it, so the WebView never loads
		// it.
		if (url.startsWith("mailto:")) {
			try {
				host.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
			} catch (final ActivityNotFoundException e) {
				// No installed app handles the link; the tutorial stays as it is.
			}
			return true;
		}

		// Every other link is left to the WebView to load.
		return false;
	}
}
