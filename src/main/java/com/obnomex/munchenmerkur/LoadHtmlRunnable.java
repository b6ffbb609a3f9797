/*
 * Loads a fragment's fetched HTML text into its WebView as UTF-8 data on whatever thread runs it,
 * then schedules a redraw one second later. Null text is ignored.
 */
package com.obnomex.munchenmerkur;

final class LoadHtmlRunnable implements Runnable {
	final TutorialFragment tutorialFragment;
	final String html;

	LoadHtmlRunnable(TutorialFragment tutorialFragment, String html) {
		this.tutorialFragment = tutorialFragment;
		this.html = html;
	}

	@Override
	public void run() {
		if (this.html != null) {
			this.html.replace('\n', ' ').replace('\t', ' ').replace('\r', ' ');
			tutorialFragment.webView.loadData(this.html, "text/html; charset=utf-8", "utf-8");
			tutorialFragment.webView.postInvalidateDelayed(1000L);
		}
	}
}
