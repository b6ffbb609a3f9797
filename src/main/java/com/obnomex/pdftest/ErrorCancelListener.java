/*
 * Finishes the fragment's activity when the status -1 error dialog is cancelled, so leaving it
 * with back also closes the screen.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

final class ErrorCancelListener implements DialogInterface.OnCancelListener {
	final DownloadListFragment    dlf;

	ErrorCancelListener(DownloadListFragment dlf) {
		this.dlf = dlf;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		
			 dlf.getActivity().finish();
		 
	 }
 
}
