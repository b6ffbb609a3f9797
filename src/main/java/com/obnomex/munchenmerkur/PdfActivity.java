/*
 * Extends the PDF reader with ad pages, article deep links, external-link handling, and cast and
 * analytics setup. readIntentExtras fills the document and cover fields, a static pending article
 * id and the external URL prefixes; addExtrasTo writes them into the next intent. Ad pages are
 * inserted before their PDF pages in both page lists, using images from a lazily created
 * AdImageResolver. After a successful load with media, ResortLoaderThread starts.
 * openPendingArticle looks up a pending article id among the annotations, starts that article and
 * then clears the id.
 */
package com.obnomex.munchenmerkur;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.audio.CastHelper;
import com.obnomex.munchenmerkur.b.AnalyticsHelper;
import com.obnomex.munchenmerkur.audio.MMMediaBrowserService;
import com.obnomex.p4p.media.ArticleHtmlMedia;
import com.obnomex.p4p.media.ArticleJsonMedia;
import com.obnomex.p4p.media.Media;
import com.obnomex.pdf.PageListAdapter;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.search.SearchResultsAdapter;
import com.obnomex.pdf.engine.search.WordIndexSearchProvider;

import de.wr.epaper.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pdf reader, with ad placement
 */
public class PdfActivity extends com.obnomex.pdf.PdfReaderActivity {

	/**
	 * Held in a static field, so it outlives the activity instance; readIntentExtras only fills it
	 * while it is null or empty, and it is set to "" once the article has been handled.
	 */
	protected static String articleId = null;

	/**
	 * Visible while an article id is pending; hidden once the id is handled or when none is
	 * pending.
	 */
	protected View loadingView = null;

	/**
	 * Server word-index search wins over the document's own text layer. If the index is missing
	 * and local search cannot be used, there is no search.
	 */
	@Override
	protected final SearchResultsAdapter createLayoutEngine(PdfDocument document) {
		if (isServerTextSearchEnabled()) {
			WordIndexSearchProvider index = new WordIndexSearchProvider(getDirectory(), document);
			if (index.isAvailable()) {
				// Each branch stores its result in layoutEngine as well as returning it, and that
				// includes null.
				return layoutEngine = new PdfSearchResultsAdapter(this, index);
			} else {
				if (isLocalTextSearchEnabled() && document.isAvailable()) {
					return layoutEngine = new PdfSearchResultsAdapter(this, document);
				}
				return layoutEngine = null;
			}
		} else {
			if (isLocalTextSearchEnabled() && document.isAvailable()) {
				return layoutEngine = new PdfSearchResultsAdapter(this, document);
			}
			return layoutEngine = null;
		}
	}

	protected String[] sectionTitles;
	protected String[] pageTitles;

	public final String getSectionTitle(int pos) {
		// Example: with no titles set, every position gives "". Once titles are set, pos must lie
		// inside the array, because it is not range-checked.
		if (sectionTitles == null) {
			return "";
		}
		return sectionTitles[pos];
	}

	protected List<ResortEntry> adItems = null;

	@Override
	protected final void addExtrasTo(Intent i) {
		// The static article id is written as it stands now, which may be "" after it was handled.
		super.addExtrasTo(i);

		i.putExtra("extra_pdf_document_name", documentName);
		i.putExtra("extra_pdf_group_name", groupName);

		i.putExtra("extra_pdf_cover_url", coverUrl);
		i.putExtra("extra_pdf_cover_tag", coverTag);
		i.putExtra("extra_pdf_article_id_tag", articleId);
		i.putExtra("extraHtmlExternalBrowseeUrlPreffixes", browseeUrlPrefixes);
	}

	protected String coverUrl;
	protected String coverTag;
	protected String documentName;
	protected String groupName;

	@Override
	protected final void onBeforeLoad(Bundle savedInstanceState) {
		loadingView = findViewById(R.id.pdfLoadingView);
		if (loadingView != null) {
			// Example: an articleId of null or "" hides the view; "42" shows it.
			loadingView.setVisibility((articleId != null && !articleId.isEmpty()) ? View.VISIBLE : View.GONE);
		}
		// Firebase setup errors are swallowed, so analytics may stay uninitialised without any
		// sign.
		try {
			com.google.firebase.FirebaseApp.initializeApp(this, com.google.firebase.FirebaseOptions.fromResource(this));
			AnalyticsHelper.init(this, FirebaseAnalytics.getInstance(this));
		} catch (Exception e) {
		}
		CastHelper.init(this, savedInstanceState, MMMediaBrowserService.class);
	}

	@Override
	protected final void onLoaded(boolean success) {
		if (!success)
			return;
		// Without media, the resort toggle in the thumbnail overlay is hidden.
		if (hasMedia()) {
			new ResortLoaderThread(this).start();
		} else {
			if (overlay != null) {
				((ThumbsOverlayController) overlay).ressortToggleButton.setVisibility(View.GONE);
			}
		}
	}

	public final boolean openExternalUrl(String url) {
		// Only a URL starting with one of the configured prefixes opens externally. Launch
		// failures are ignored, but the method still returns true as handled.
		if (hasExternalPrefix(url)) {
			// The launch is attempted only for a matching prefix. Launch failures are swallowed,
			// but the URL still counts as handled.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (Throwable t) {
			}
			return true;
		}
		return false;
	}

	private boolean hasExternalPrefix(String url) {
		// externalUrlPrefixes is built in readIntentExtras, so that method must have run first. A
		// null url or a null prefix entry never matches.
		for (String prefix : externalUrlPrefixes) {
			if (url != null && prefix != null && url.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	protected Set<String> externalUrlPrefixes;
	protected ArrayList<String> browseeUrlPrefixes;

	@Override
	public final boolean handleAnnotationClick(List<Media> medias) {
		// Only the first media of the tapped annotation decides the action, so medias must not be
		// empty. Article media open in PdfAVActivity; everything else goes to the base handling.
		Media media = medias.get(0);
		if (media != null && (media instanceof ArticleHtmlMedia || media instanceof ArticleJsonMedia)) {
			return PdfAVActivity.startArticle(this, media, annotations);
		}
		return super.handleAnnotationClick(medias);
	}

	// Opens the article requested by the intent, then hides the loading view
	static void openPendingArticle(PdfActivity activity) {
		String pendingId = PdfActivity.articleId;
		if (pendingId != null && !pendingId.isEmpty()) {
			// Removing the extra stops this intent from supplying the id again on a later
			// readIntentExtras.
			activity.getIntent().removeExtra("extra_pdf_article_id_tag");
			for (int i = 0; i < getAnnotations().getPageCount(); i++) {
				List<Media> medias = getAnnotations().getMediaForPage(i);
				if (medias != null) {
					for (Media media : medias) {
						// The first matching ArticleJsonMedia in page order wins; later matches
						// are never reached.
						if (media instanceof ArticleJsonMedia && ((ArticleJsonMedia) media).getArticleId().equals(PdfActivity.articleId)) {
							// If the start fails, the loading view is hidden here. If it succeeds,
							// this method leaves the view as it is.
							if (!PdfAVActivity.startArticle(activity, media, annotations)) {
								View view = activity.loadingView;
								if (view != null) {
									view.setVisibility(View.GONE);
								}
							}
							// Cleared to "" rather than null; both values count as no pending
							// article.
							PdfActivity.articleId = "";
							return;
						}
					}
				}
			}
			// With no match, the id is cleared and the loading view hidden, so the view does not
			// stay up.
			PdfActivity.articleId = "";
			View view = activity.loadingView;
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}
	}

	private AdImageResolver startLoadTask() {
		// Created once over the "ads" folder in getDirectory() and reused by both page builders.
		if (adCache == null) {
			adCache = new AdImageResolver(this, new File(getDirectory(), "ads"));
		}
		return adCache;
	}

	protected AdImageResolver adCache;

	@Override
	protected final PageFragment createPageView(int pos) {
		PageFragment f = new AdPageFragment();
		Bundle b = new Bundle();
		b.putInt("pos", pos);
		f.setArguments(b);
		return f;
	}

	@Override
	protected final List<com.obnomex.pdf.engine.PdfViewPage> buildLogicalPages(PdfDocument document) {
		List<com.obnomex.pdf.engine.PdfViewPage> pages = super.buildLogicalPages(document);
		int adPos = 0;
		for (int i = 0; i < pages.size(); ++i) {
			PdfViewPage p = pages.get(i);
			// Page numbers passed to the resolver are 1-based: raw page index 0 asks for page 1.
			String adId = startLoadTask().getImagePath(p.getRawPageIdx()[0] + 1);
			if (adId != null) {
				// Example: pages [A, B] with an ad for page 1. Inserting at 0 gives [ad, A, B],
				// and i++ with the loop's ++i then lands on B, so each PDF page is checked once.
				// adPos numbers the ads 0, 1, 2 in order.
				pages.add(i, new PdfViewPage(i, new int[]{adPos++}, adId));
				i++;
			}
		}
		return pages;
	}

	@Override
	protected final List<PdfViewPage> buildRawPages(PdfDocument document) {
		List<com.obnomex.pdf.engine.PdfViewPage> pages = super.buildRawPages(document);
		int adPos = 0;
		for (int i = 0; i < pages.size(); ++i) {
			PdfViewPage p = pages.get(i);
			String adId = startLoadTask().getImagePath(p.getRawPageIdx()[0] + 1);
			if (adId != null) {
				// Same insertion as for the logical pages, applied to the raw page list with its
				// own ad numbering.
				pages.add(i, new PdfViewPage(i, new int[]{adPos++}, adId));
				i++;
			}
		}
		return pages;
	}

	@Override
	protected final void readIntentExtras() {
		super.readIntentExtras();
		documentName = getIntent().getStringExtra("extra_pdf_document_name");
		groupName = getIntent().getStringExtra("extra_pdf_group_name");
		coverUrl = getIntent().getStringExtra("extra_pdf_cover_url");
		coverTag = getIntent().getStringExtra("extra_pdf_cover_tag");

		// A pending id that was already set is not overwritten by the intent; a handled id's extra is removed.
		if (articleId == null || articleId.isEmpty()) {
			articleId = getIntent().getStringExtra("extra_pdf_article_id_tag");
		}

		// Rebuilt on each read, so prefixes from an earlier intent do not carry over.
		externalUrlPrefixes = new HashSet<String>();

		ArrayList<String> external = getIntent().getStringArrayListExtra("extraHtmlExternalBrowseeUrlPreffixes");
		if (external != null) {
			externalUrlPrefixes.addAll(external);
		}
	}

	@Override
	protected final void onSetup() {
		if (MMApp.getInstance2().isTablet()) {
			// Tablets are held in portrait.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public final void close() {
		super.close();
		// Applies the pop animation to the transition that close starts, so back presses get it
		// too.
		overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
	}

	@Override
	protected final PageListAdapter createOverlay() {
		return new ThumbsOverlayController(this);
	}

	@Override
	protected final void onLayoutChanged() {
		// Layout changes hide the toolbar; onPagesLoaded shows it again.
		if (overlay != null) {
			((ThumbsOverlayController) overlay).setToolbarHidden(true);
		}
	}

	@Override
	protected final void onPagesLoaded() {
		if (overlay != null) {
			((ThumbsOverlayController) overlay).setToolbarHidden(false);
		}

	}

	@Override
	public final boolean isWideScreen() {
		return true;
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (loadingView != null) {
			// Keeps the loading view only while an article is still pending.
			if (articleId == null || articleId.isEmpty()) {
				loadingView.setVisibility(View.GONE);
			}
		}
		CastHelper.setVolumeStream(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsHelper.updateTracking();
		CastHelper.connect(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		CastHelper.disconnect(this);
	}
}
