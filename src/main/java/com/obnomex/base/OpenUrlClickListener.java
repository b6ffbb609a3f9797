/*
 * Dialog button handler that opens its URL, when non-empty, with an ACTION_VIEW intent and then
 * finishes the activity, whether or not a URL was opened.
 */
package com.obnomex.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenUrlClickListener implements DialogInterface.OnClickListener
{
	final P4PActivity activity;
	final String url;

	OpenUrlClickListener(P4PActivity p4pActivity, String targetUrl) {
		this.activity = p4pActivity;
		this.url = targetUrl;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (this.url != null && this.url.length() > 0) {
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setFlags(268435456);
			intent.setData(Uri.parse(this.url));
			// An activity able to view the URI must exist, or startActivity throws before finish()
			// is reached.
			this.activity.startActivity(intent);
		} else if (this.url != null && this.url.length() != 0) {
			return;
		}

		this.activity.finish();
	}
}
