/*
 * Bridge exposed to page JavaScript as WeekliWebInterface. Each method forwards its call as an
 * EventBus event that carries the URL argument, or null when closing the viewer.
 */
package com.obnomex.munchenmerkur;

import android.webkit.JavascriptInterface;

import com.obnomex.events.EventBus;

final class WeekliWebInterface {
	@JavascriptInterface
	public void openInternalWebBrowser(String externalUrl) {
		EventBus.post("evWeekliOpenInternalWebBrowser", externalUrl);
	}

	@JavascriptInterface
	public void openExternalWebBrowser(String internalUrl) {
		EventBus.post("evWeekliOpenExternalWebBrowser", internalUrl);
	}

	@JavascriptInterface
	public void openDocumentViewer(String docUrl, Integer pageStart, Integer pageEnd) {
		EventBus.post("evWeekliOpenDocumentViewer", docUrl);
	}

	@JavascriptInterface
	public void closeDocumentViewer() {
		EventBus.post("evWeekliCloseDocumentViewer", null);
	}
}
