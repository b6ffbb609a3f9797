/*
 * Drives the in-app browser's UI from WebView callbacks: the progress bar is switched at page
 * start and finish, the page title fills the title view when the activity has none, and each
 * navigation to a URL unlike the top of a history stack is pushed and followed by a refresh task
 * on the UI thread.
 */
package com.obnomex.base;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.obnomex.resource.Strings;

import java.util.HashMap;
import java.util.Stack;

final class BrowserWebClient extends LinkInterceptClient
{
	BrowserWebClient(InappBrowserActivity browserActivity) {
		this.activity = browserActivity;
	}

	public final synchronized boolean hasHistory() {
		return !this.history.isEmpty();
	}

	private Stack<String> history = new Stack<String>();
	final InappBrowserActivity activity;
	private HashMap<String, String> titles = new HashMap<String, String>();

	@Override
	public final void onPageFinished(WebView view, String url) {
		this.activity.progressBar.setVisibility(4);
		if (this.activity.title == null) {
			this.activity.titleView.setText(view.getTitle());
			this.titles.put(url, view.getTitle());
		}

	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		this.activity.progressBar.setVisibility(0);
	}

	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		// The dialog cannot be cancelled, so its OK button, handled by ErrorDialogListener, is the
		// only way to close it; a null description is replaced by the no-details text.
		builder.setMessage(this.activity.getString(Strings.error_loading_page, description == null ? this.activity.getString(Strings.error_no_details) : description)).setCancelable(false).setNeutralButton(this.activity.getString(Strings.ok), new ErrorDialogListener(this));
		builder.create().show();
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		synchronized(this.history) {
			// A URL equal to the top entry, such as a reload, is neither pushed again nor followed
			// by a refresh; loading A, A, B leaves the stack as A, B.
			if (!this.history.empty() && this.history.peek().equals(url)) {
				return super.shouldOverrideUrlLoading(view, url);
			}
			this.history.push(url);
		}
		this.activity.runOnUiThread(new BrowserClientRefreshTask(this.activity));
		return super.shouldOverrideUrlLoading(view, url);
	}
}
