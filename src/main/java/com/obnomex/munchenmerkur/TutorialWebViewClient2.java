/*
 * Web client for the tutorial fragment that shows its progress bar while a page loads and
 * intercepts link navigation.
 */
package com.obnomex.munchenmerkur;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

import com.obnomex.base.LinkInterceptClient;
import com.obnomex.util.WebTextCache;

final class TutorialWebViewClient2 extends LinkInterceptClient {
	final TutorialFragment tutorialFragment;

	TutorialWebViewClient2(TutorialFragment tutorialFragment) {
		this.tutorialFragment = tutorialFragment;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		tutorialFragment.progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onPageStarted(WebView view, String urlz, Bitmap favicon) {
		super.onPageStarted(view, urlz, favicon);
		tutorialFragment.progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.equalsIgnoreCase("close://")) {
			if (tutorialFragment.isBoarding) {
				tutorialFragment.nextButton.performClick();
			} else {
				tutorialFragment.closeButton.performClick();				
			}
			return true;
		} else {
			// Other links still load normally by returning false, while their text is also
			// requested from WebTextCache with the fragment as listener, which later loads it via
			// onTextLoaded.
			tutorialFragment.progressBar.setVisibility(View.VISIBLE);
			tutorialFragment.currentUrl = url;
			WebTextCache.getInstance().getText(url,tutorialFragment);			
		}
		return false;
	}
}
