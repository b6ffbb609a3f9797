/*
 * Finishes the fragment's activity when the OK button of the status -1 error dialog is pressed.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

final class ErrorOkListener implements DialogInterface.OnClickListener {
	final DownloadListFragment    dlf;

	ErrorOkListener(DownloadListFragment dlf) {
		this.dlf = dlf;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dlf.getActivity().finish();            
	}       
}
