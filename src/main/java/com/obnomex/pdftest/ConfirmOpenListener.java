/*
 * Opens the document stored in the fragment's pendingArticle at page 0, using the zoom flags that
 * the long-click dialog last left on the fragment.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

final class ConfirmOpenListener  implements DialogInterface.OnClickListener {
	final DownloadListFragment dlf;
	ConfirmOpenListener(DownloadListFragment dlf){
		this.dlf=dlf;
	}
	@Override
	public final void onClick(DialogInterface arg0, int arg1) {
		((PdfTestActivity)dlf.getActivity()).openDocument(dlf.pendingArticle, 0, false, dlf.portraitZoomEnabled, dlf.landscapeZoomEnabled);
		
	}

}
