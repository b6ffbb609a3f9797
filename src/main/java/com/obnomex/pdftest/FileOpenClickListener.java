/*
 * Starts the PDF reader on the activity's chosen file, passing the two checkbox states as portrait
 * and landscape zoom flags, media enabled, and the absolute path as the title.
 */
package com.obnomex.pdftest;

import android.view.View;

import com.obnomex.pdf.PdfIntentBuilder;
import com.obnomex.pdf.PdfReader;

final class FileOpenClickListener implements View.OnClickListener {
	final FileOpenerActivity activity;

	FileOpenClickListener(FileOpenerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View iSource) {
		PdfIntentBuilder pdf=PdfReader.openPdf(activity, activity.file);		
		pdf.setPortrait50Zoom(activity.firstOptionBox.isChecked());
		pdf.setLandscape50Zoom(activity.secondOptionBox.isChecked());
		pdf.setHasMedia(true);
		pdf.setTitle(activity.file.getAbsolutePath());
		pdf.start();
	}
}
