/*
 * App subclass that supplies the account configuration, wires the PDF reader activities and shapes
 * the app state: adjustState gathers the documents of all product groups, sorted by release date,
 * into the pages list and makes the first one current. After state items are applied with no
 * sections, it loads a session for the first product group that has a latest document and a probe
 * product with positive probe days, and ArticleLoadListener then creates the probe subscription.
 * As Resolver it accepts every document and returns one fixed id list for each.
 */
package com.obnomex.pdftest;

import com.obnomex.R;
import com.obnomex.base.ActivateItemTask;
import com.obnomex.base.App;
import com.obnomex.base.AppConfig;
import com.obnomex.base.AppState;
import com.obnomex.base.Section;
import com.obnomex.base.SessionLoadTask;
import com.obnomex.p4p.account.IssueStore;
import com.obnomex.p4p.account.LabelSet;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.account.ProductGroup;
import com.obnomex.p4p.account.ProductType;
import com.obnomex.p4p.account.Resolver;
import com.obnomex.p4p.account.ScheduleCache;
import com.obnomex.p4p.account.Bookmark;
import com.obnomex.p4p.cache.BitmapCache;
import com.obnomex.p4p.media.MediaCache;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfIndexActivity;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfReaderBuilder;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class PdfTestApp extends App implements Resolver {
	private final static String[] appIds = {
			"free-P4PDemoAndroid"
	};

	@Override
	public final void onStateChanged(boolean has_data) {
		getCurrentActivity().onReset();
		// Status 3 is reset to 1 and then handleAppStateChange runs; other codes only hide the
		// loading dialog.
		if (getAppState().getStatusCode() == 3) {
			getAppState().setStatusCode(1);
			handleAppStateChange();
		}

	}

	@Override
	public synchronized final boolean applyStateItems(
			List<Section> iSections, AppState iState,
			ScheduleCache schedules, IssueStore issueStore, boolean hasCachedIssues, boolean hasPages) {
		// The base class applies the items first; its result is returned unchanged from both
		// exits.
		boolean ret = super.applyStateItems(iSections, iState, schedules, issueStore, hasCachedIssues, hasPages);
		if (iSections.isEmpty()) { // no sections: start a probe subscription for the first eligible product
			for (ProductGroup article : getAppState().getBundle().getGroups()) {

				if (article.getLatestDocument() == null)
					continue;

				// Only the first matching product starts a session; the early return also
				// registers this as schedule listener, as the normal exit does.
				for (Bookmark p : article.getProducts()) {
					if (p.getState() == ProductType.PROBE && article.getProperties().getProbeAboDays() > 0) {
						new SessionLoadTask(
								article,
								null,
								new ArticleLoadListener(this, article)
								).execute(p.getProductId());
						schedules.addListener(this);
						return ret;
					}
				}
			}

		}

		schedules.addListener(this);
		return ret;
	}

	@Override
	public final boolean accepts(PdfDocument document) {
		return true;
	}

	@Override
	public final AppState adjustState(AppState iState) {
		Vector<PdfDocument> pages;
		// With groups, documents from every group are merged; after sorting, the first becomes the
		// current page, or null when no group has documents. Without groups, an empty list is set
		// and the current page is left as it was.
		if (iState.getBundle().getGroups().size() > 0) {

			pages = new Vector<PdfDocument>();

			for (ProductGroup pg : iState.getBundle().getGroups())
				pages.addAll(pg.getDocuments());

			Collections.sort(pages, PdfDocument.releaseDateComparator);

			iState.setCurrentPage(pages.size() > 0 ? pages.get(0) : null);
		} else
			pages = new Vector<PdfDocument>();

		iState.setPages(pages);

		BitmapCache.getInstance().load();

		return iState;
	}

	@Override
	public final String[] getValues(PdfDocument document) {
		return appIds;
	}

	@Override
	protected final AppConfig getSettings() {
		// Loads the settings whose current values fill the config below.
		AppSettings.load();
		String   accountId = AppSettings.current.accountId;
		String   publicationId = AppSettings.current.publicationId;
		String shortName = AppSettings.current.shortName;
		String appCharset = AppSettings.current.appCharset;
		String twitterCfg = AppSettings.current.twitterCfg;
		String storeUrl = AppSettings.current.storeUrl;
		String           defaultDomain   = AppSettings.current.defaultDomain;
		int                     pagePadding   = AppSettings.current.pagePadding;
		String           wcId   = AppSettings.current.wcId;
		String hockeyId = AppSettings.current.hockeyId;
		String tagRoot = AppSettings.current.tagRoot;
		String packageId = AppSettings.current.packageId;
		String flavor = AppSettings.current.flavor;
		AppConfig ret = new AppConfig( accountId, publicationId, shortName, appCharset,
				twitterCfg, storeUrl, defaultDomain, pagePadding, wcId, hockeyId, tagRoot, packageId, flavor, null);
		ret.setPrimaryId(AppSettings.current.primaryId);
		ret.token = AppSettings.current.token;
		ret.enabled = AppSettings.current.active;
		// These are static flags of AppConfig, so they apply to the whole process, not just ret.
		AppConfig.debug = true;
		AppConfig.enableTimer = false;
		AppConfig.hasStoreItem = false;
		AppConfig.appStoreEntry = false;
		AppConfig.enableTracking = true;
		AppConfig.minLevel = 10;

		// The media cache lives in a .zips folder under the app's external files directory.
		File extStor = this.getExternalFilesDir(null);
		MediaCache.initialize(new File(extStor, ".zips"));
		BitmapCache.init(this.getApplicationContext());
		
		// Registers the reader, index, article view and HTML5 activity classes that the PDF reader
		// starts.
		PdfReaderBuilder builder = new PdfReaderBuilder(this, PdfReaderActivity.class);
		builder.setIndexActivity(PdfIndexActivity.class);
		builder.setArticleViewActivity(PdfArticleViewActivity.class);
		builder.setHtml5Activity(PdfHTML5Activity.class);
		builder.build();

		return ret;
	}

	@Override
	protected final String getMainProcessName() {
		return "com.obnomex.p4plib";
	}


	@Override
	public synchronized final void reloadState() {

		// Each reload starts a new ActivateItemTask on the current app state.
		ActivateItemTask dt = new ActivateItemTask(getAppState());

		dt.execute((Void) null);
	}

	@Override
	public final LabelSet getDialogStrings() {
		return new LabelSet(
				this.getText(R.string.dialog_title),
				this.getText(R.string.dialog_message),
				this.getText(R.string.dialog_positive),
				this.getText(R.string.dialog_negative),
				this.getText(R.string.dialog_neutral),
				this.getText(R.string.dialog_error),
				this.getText(R.string.dialog_wait));
	}
}
