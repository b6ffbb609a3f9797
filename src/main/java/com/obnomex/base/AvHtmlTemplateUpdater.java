/*
 * Runs on its own thread to refresh HTML templates. It waits for the network, then updates the
 * main template archive from the account, then the template of each product group. A zip is
 * downloaded and unzipped only when the local directory is older than the modification time from
 * the server. After a successful unzip the directory's timestamp is set to that time, so later
 * runs skip it; a failed download deletes the directory only while the network is still up.
 */
package com.obnomex.base;

import android.util.Log;

import com.obnomex.p4p.account.ProductGroup;
import com.obnomex.pdf.PdfReader;
import com.obnomex.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AvHtmlTemplateUpdater extends Thread {

	public static final String TAG = AvHtmlTemplateUpdater.class
			.getSimpleName();

	List<ProductGroup> avItems;
	List<TemplateDownload> templates = new ArrayList<TemplateDownload>();

	public AvHtmlTemplateUpdater(ProductGroup avItem) {
		avItems = new ArrayList<ProductGroup>(1);
		avItems.add(avItem);
	}

	public AvHtmlTemplateUpdater(List<ProductGroup> avItems) {
		this.avItems = avItems;
	}

	@Override
	public void run() {

		// Polls once per second up to AppConfig.retrySeconds times; interruptions are ignored and
		// polling simply continues.
		for (int i = AppConfig.retrySeconds; i > 0; i--) {
			if (DeviceSettings.isNetworkAvailable())
				break;
			try {
				Thread.sleep(1000);
			} catch (Throwable tw) {
			}
		}

		if (!DeviceSettings.isNetworkAvailable()) {
			Log.e(TAG, "Cannot update AvHtmlTemplates - no network..");
			return;
		}

		try {
			if (App.getInstance().getAppState() != null
					&& App.getInstance().getAppState().getAccount() != null) {
				com.obnomex.p4p.account.AppConfig ac = App.getInstance().getAppState().getAccount();
				if (ac.getAvTemplateZipUrl() != null) {

					File file = PdfReader.getTemplateDir();

					if (file.lastModified() < ac.getAvTemplateZipTime()) {
						if (FileUtil.downloadAndUnzip(ac.getAvTemplateZipUrl(), file,
								true)) {
							file.setLastModified(ac.getAvTemplateZipTime());
						} else if (DeviceSettings.isNetworkAvailable()) {
							FileUtil.deleteTree(file);
						}
					}
				}
			}

		} catch (Throwable t) {
			Log.e(TAG, "Error processing Main AvHtmlTemplate", t);
		}

		// Groups that lack either an Android template URL or a modification date are skipped.
		for (ProductGroup pg1 : avItems) {
			if (pg1.getAvTemplateAndroidUrl() != null
					&& pg1.getAvTemplateModified() != null) {
				templates.add(new TemplateDownload(this, pg1));
			}
		}

		// Each template is handled in its own try, so one failure does not stop the rest.
		for (TemplateDownload td : templates) {

			try {

				boolean modified = td.file.lastModified() < td.date.getTime();

				if (modified) {
					if (FileUtil.downloadAndUnzip(td.url, td.file, true)) {
						td.file.setLastModified(td.date.getTime());
						Log.i(TAG, "Downloaded AvHtmlTemplate for " + td.title);
					} else {
						Log.e(TAG, "Error downloading AvHtmlTemplate for "
								+ td.title);
						if (DeviceSettings.isNetworkAvailable()) {
							FileUtil.deleteTree(td.file);
						}
					}
				}

			} catch (Throwable t) {
				Log.e(TAG, "Error processing AvHtmlTemplate for " + td.title, t);
			}
		}

	}

}
