/*
 * Picks downloaded issues that are old enough to be deleted automatically, for the delete task it
 * extends. The task calls queryOldIssues with a normalized end date and a hold period in days. The
 * method walks a copy of the archive's issues sorted by release date and returns the ones past the
 * cutoff.
 */
package com.obnomex.munchenmerkur;

import com.obnomex.base.App;
import com.obnomex.base.OldIssuesDeleteTask;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.util.download.ZipEntry2;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

final class ExpiredIssueFinder extends OldIssuesDeleteTask
{
	final MMApp app;

	ExpiredIssueFinder(MMApp app)
	{
		this.app = app;
	}

	@Override
	protected final List<PdfDocument> queryOldIssues(Date endDateNormalized, int downloadHoldDays)
	{
		// collect expired issues from a copy of the document list
		List<PdfDocument> downloads = new ArrayList<PdfDocument>( App.getInstance().getArchStore().getIssues() );
		Collections.sort( downloads, PdfDocument.releaseDateComparator );
		List<PdfDocument> expiredIssues = new ArrayList<PdfDocument>();
		Calendar cal = Calendar.getInstance();
		cal.setTime( endDateNormalized );
		// The cutoff is the end date minus the hold days. For example, an end date of the 31st
		// with 30 hold days gives the 1st of that month.
		cal.add( Calendar.DATE, -downloadHoldDays );
		Date oneMonthAgo = cal.getTime();

		boolean excludeBookmarked = MMApp.getInstance2().isAutodeleteExcludeBookmarked();

		for (PdfDocument document : downloads)
		{
			ZipEntry2 zipEntry = app.createDownload( document );
			// Only entries whose download state equals 3 are examined; all other entries are
			// skipped.
			if (zipEntry.getState() == 3)
			{
				// When an issue has an end date, it expires if that date lies before the cutoff.
				// When it has none, the age of its pdf files decides.
				if ((document.getEndDate()) != null && document.getEndDate().before( oneMonthAgo ))
				{
					// ignore delete if option set, and instant is bookmarked
					if (excludeBookmarked && MMApp.hasDownloadedIssues( document.getId() )) continue;
					expiredIssues.add( document );
				}
				else
				{
					// Each pdf file listed under the document id that was last modified before the
					// cutoff adds the document once more, so the same document can appear in the
					// result several times.
					for (File attachmentFile : zipEntry.listFiles( String.valueOf( document.getId() ), "pdf" ))
					{
						if (new Date( attachmentFile.lastModified() ).before( oneMonthAgo ))
						{
							if (excludeBookmarked && MMApp.hasDownloadedIssues( document.getId() )) continue;
							expiredIssues.add( document );
						}
					}
				}
			}
		}
		return expiredIssues;
	}
}
