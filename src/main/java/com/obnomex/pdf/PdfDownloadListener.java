/*
 * Watches download updates and, once a download reports one particular state, starts page opening
 * through PdfPPDService. It passes on the directory, the two URL templates and the two flags fixed
 * at construction. It keeps no other state, so it starts opening again on every update that
 * reports that state.
 */
package com.obnomex.pdf;

import com.obnomex.base.App;
import com.obnomex.util.download.DownloadListener;
import com.obnomex.util.download.DownloadTask;

import java.io.File;

/**
 * A download listener for PPD
 */
public final class PdfDownloadListener implements DownloadListener
{
	private File pdfDir;
	private String ppdUrlTemplate;
	private String akamaiUrlTemplate;
	private boolean skipCache;
	private boolean useAkamai;


	public PdfDownloadListener(File pdfDir, String akamaiUrlTemplate, String ppdUrlTemplate, boolean useAkamai, boolean skipCache)
	{
		this.pdfDir = pdfDir;
		this.ppdUrlTemplate = ppdUrlTemplate;
		this.akamaiUrlTemplate = akamaiUrlTemplate;
		// The skipCache argument decides whether page opening bypasses the cache.
		this.skipCache = skipCache;
		this.useAkamai = useAkamai;
	}

	@Override
	public final void onDownloadUpdate(DownloadTask downloadTask)
	{
		// Only download state 3 starts page processing for the directory; every other state is
		// ignored.
		if(downloadTask.getDownload().getState() == 3)
		{
			// The application object is passed as the context, because the listener holds no
			// caller context of its own.
			PdfPPDService.startOpening(App.getInstance(), this.pdfDir, this.akamaiUrlTemplate, this.ppdUrlTemplate, useAkamai, this.skipCache);
		}
	}

}
