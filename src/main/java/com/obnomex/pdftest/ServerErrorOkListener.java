/*
 * Finishes the fragment's activity when OK is pressed on the status -1000 network error dialog.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

final class ServerErrorOkListener implements DialogInterface.OnClickListener {
	final DownloadListFragment    dlf;

	ServerErrorOkListener(DownloadListFragment dlf) {
		this.dlf = dlf;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dlf.getActivity().finish();            
	}       
}
