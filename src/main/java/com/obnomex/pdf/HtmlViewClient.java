/*
 * Drives the HTML5 activity's web view. The progress bar shows while a page loads and hides when
 * it finishes. A load error opens a dialog whose Close button and cancel both close the activity.
 * Links outside the activity's baseUri are sent to other apps through an ACTION_VIEW intent.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.R;

final class HtmlViewClient extends WebViewClient {
	final PdfHTML5Activity activity;


	HtmlViewClient(final PdfHTML5Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPageFinished(final WebView view, final String url) {
		this.activity.progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		this.activity.progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
		final AlertDialog.Builder b = new AlertDialog.Builder(this.activity);
		String msg = description;
		// A null description falls back to the unknown_error string, so the formatted message
		// always has text.
		if (description == null)
			msg = this.activity.getString(R.string.unknown_error);
		b.setMessage(this.activity.getString(R.string.load_error_format, msg));
		b.setNeutralButton(this.activity.getString(R.string.close), new RetryClickListener(this));
		b.setOnCancelListener(new CloseCancelListener(this));
		final AlertDialog d = b.create();
		// Touching outside does not cancel the dialog, so it ends only through its button or an
		// explicit cancel such as back.
		d.setCanceledOnTouchOutside(false);
		d.show();
	}

	@Override
	public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		// Returning false lets the web view load URLs under baseUri in place.
		if (url.startsWith(this.activity.baseUri)) {
			return false;
		} else {
			//Manually handle the URL
			final Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
			myIntent.setData(Uri.parse(url));
			try {
				this.activity.startActivity(myIntent);
			} catch (final ActivityNotFoundException e) {
				// No installed app handles this link; leave the current page as it is.
			}
			// Returning true stops the web view from loading the URL, even when no app could open
			// it.
			return true;
		}
	}
}
