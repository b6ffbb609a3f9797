/*
 * Dialog button listener whose click does nothing, so the button just lets the dialog dismiss.
 */
package com.obnomex.pdf;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
	final PdfReaderBaseActivity activity;


	NoOpClickListener(PdfReaderBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
	}
}
