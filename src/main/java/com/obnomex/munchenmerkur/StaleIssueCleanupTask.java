/*
 * Background task that deletes downloaded preview issues other than the newest of their group. It
 * returns true when the pass completes and false on any error.
 */
package com.obnomex.munchenmerkur;

import android.os.AsyncTask;

import com.obnomex.base.App;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.util.download.DownloadManager;
import com.obnomex.util.download.ZipEntry2;

import java.util.Collections;
import java.util.List;

public class StaleIssueCleanupTask extends AsyncTask
{

	public static final String TAG = StaleIssueCleanupTask.class.getSimpleName();

	private Boolean runCleanup()
	{
		try
		{
			for (ZipEntry2 downloadEntry : DownloadManager.getInstance().listDownloads())
			{
				// cleanup only preview issues
				if (downloadEntry.isPreview())
				{
					// The entry's version is used as the document id to find the issue in the
					// bundle.
					PdfDocument previewIssue = App.getInstance().getAppState().getBundle().getDocumentById( downloadEntry.getVersion() );

					List<PdfDocument> allIssues;
					// Only issues of the same format as the preview, HTML or PDF, are compared
					// with it.
					if (previewIssue.isHtml())
					{
						allIssues = PdfDocument.filterHtml( previewIssue.getGroup().getDocuments() );
					}
					else
					{
						allIssues = PdfDocument.filterPdf( previewIssue.getGroup().getDocuments() );

					}
					Collections.sort( allIssues, PdfDocument.releaseDateComparator );
					// The first issue after sorting by release date is taken as the latest. A
					// preview that is not that issue has its download deleted by name.
					boolean isLatestIssue = allIssues.get( 0 ).getId() == previewIssue.getId();
					if (!isLatestIssue)
					{
						DownloadManager.getInstance().deleteDownload( downloadEntry.getName() );
					}
				}
			}
			return true;
		}
		catch (Throwable t)
		{
			// Any exception, such as an unknown id or an empty group, ends the whole pass and
			// leaves later entries untouched.
			return false;
		}
	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		return runCleanup();
	}
}
