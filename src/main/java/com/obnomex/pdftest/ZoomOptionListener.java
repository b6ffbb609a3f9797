/*
 * Writes checkbox changes from the open dialog into the fragment's zoom flags: index 0 sets
 * portrait, index 1 landscape, other indexes change nothing.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

final class ZoomOptionListener  implements DialogInterface.OnMultiChoiceClickListener {
	final DownloadListFragment dlf;
	ZoomOptionListener(DownloadListFragment dlf){
		this.dlf=dlf;
	}

	

	@Override
	public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
		switch (which) {
		case 0: {
			dlf.portraitZoomEnabled = isChecked;
			break;
		}
		case 1: {
			dlf.landscapeZoomEnabled = isChecked;
			break;
		}

		
		}
		
	}
}
