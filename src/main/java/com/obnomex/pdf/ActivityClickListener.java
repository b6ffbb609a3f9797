package com.obnomex.pdf;

import android.content.DialogInterface;

/**
 * Dialog button listener that hands the confirmation to the activity, whatever the button.
 */
final class ActivityClickListener implements DialogInterface.OnClickListener {
	final PdfReaderBaseActivity activity;


	ActivityClickListener(PdfReaderBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		this.activity.onDialogConfirmed();
	}
}
