package com.obnomex.pdf;

import android.content.DialogInterface;

/**
 * Dialog button listener that closes the activity once the user confirms, whatever the button.
 */
final class ActivityClickListener implements DialogInterface.OnClickListener {
	final PdfReaderBaseActivity activity;


	ActivityClickListener(PdfReaderBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		this.activity.requestClose();
	}
}
