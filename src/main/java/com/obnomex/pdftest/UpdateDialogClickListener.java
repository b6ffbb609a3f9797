/*
 * Handles OK on the update dialog: a non-empty link is opened in a new task and the activity
 * closes; a null or empty link hides the loading dialog and shows the update check report.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class UpdateDialogClickListener implements DialogInterface.OnClickListener {
	final PdfTestActivity activity;
	final String url;

	UpdateDialogClickListener(PdfTestActivity activity, String url) {
		this.activity = activity;
		this.url = url;
	}

	@Override
	public final void onClick(DialogInterface aDialog, int aWhich) {
		if (url != null && url.length() > 0) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setData(Uri.parse(url));
			activity.startActivity(i);
			activity.finishWithoutAnimation();
		} else if (url == null || url.length() == 0) {
			activity.onReset();

			// Show the result
			PdfTestActivity.showForceUpdateCheckResults(activity);
		}

	}
}
