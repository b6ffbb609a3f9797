/*
 * Finishes the fragment's activity when the status -1000 network error dialog is cancelled.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

final class ServerErrorCancelListener implements DialogInterface.OnCancelListener {
	final DownloadListFragment    dlf;

	ServerErrorCancelListener(DownloadListFragment dlf) {
		this.dlf = dlf;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		
			 dlf.getActivity().finish();
		 
	 }
 
}
