/*
 * Shows the articles of a PDF edition as a swipeable text pager grouped by resort, with toolbar
 * actions for font size, bookmarks, sharing by email, printing and text-to-speech playback.
 * startArticle launches it with page JSON extras, and initViews wires the views, builds the resort
 * groups in loadArticles and selects the saved article. The articles list, currentArticle and
 * savedArticleIdx are shared state kept in step by onArticleSelected, setCurrentArticle and
 * loadArticles, and selectArticle mirrors the current article in the resort list and page
 * indicator. Audio items reach onItemsLoaded, and they feed updateSpeechButtons together with the
 * media controller state.
 */
package com.obnomex.munchenmerkur;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.audio.CastHelper;
import com.obnomex.audio.ControllerListener;
import com.obnomex.audio.content.AudioItem;
import com.obnomex.audio.content.ContentListener;
import com.obnomex.audio.content.P4PAudioContentReceiver;
import com.obnomex.audio.content.storage.MobileDataHint;
import com.obnomex.audio.gui.MobileDataDialogFragment;
import com.obnomex.munchenmerkur.adapters.ResortMenuAdapter;
import com.obnomex.munchenmerkur.b.AnalyticsHelper;
import com.obnomex.munchenmerkur.audio.MMMediaBrowserService;
import com.obnomex.p4p.media.ArticleJsonMedia;
import com.obnomex.p4p.media.Media;
import com.obnomex.p4p.media.MediaCatalog;
import com.obnomex.p4p.tracking.ArticleTracker;
import com.obnomex.p4p.tracking.ListArticleTracker;
import com.obnomex.pdf.ArticlePagerAdapter;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfPageFragment;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.FileUtil;
import com.obnomex.util.ImageShareHelper;
import com.obnomex.util.gui.FixedViewPager;
import com.obnomex.util.gui.PageIndicator;
import com.obnomex.util.print.PrintHelper;

import de.wr.epaper.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class PdfAVActivity extends PdfArticleViewActivity implements View.OnClickListener, ContentListener, ControllerListener {

	public static final String TAG2 = "MM_" + PdfAVActivity.class.getSimpleName();
	protected SimpleDateFormat dayDateFormat = new SimpleDateFormat("EEEE dd.MM.yyyy");

	/**
	 * Static, so every instance shares it and sees the value most recently read by
	 * readIntentExtras; it fills the document name slot of the share mail template.
	 */
	protected static String documentName;
	protected String groupName;
	/**
	 * The cover tag becomes Glide's cache signature in initViews, so a new tag for the same URL
	 * makes Glide load the image again.
	 */
	protected String coverUrl, coverTag;


	protected View backButton;
	protected View printButton;
	protected View bookmarkButton;
	protected View shareButton;
	protected View fontMaxButton;
	protected View fontMinButton;
	protected ImageButton speechPlayButton;
	protected View speechPauseButton;

	/**
	 * Its current item is the position in articles that the bookmark, share, print and speech
	 * actions act on.
	 */
	protected FixedViewPager viewPager2;

	/**
	 * Packs the article's page media JSON, its index on that page, the media directory and the
	 * page index into extras. It starts for a result, and onBackPressed sends back the page index
	 * plus one. Returns true once the launch has been requested and false if any step throws.
	 */
	public static boolean startArticle(Activity context, Media article, MediaCatalog catalog) {
		try {
			Intent intent = new Intent(context, PdfAVActivity.class);
			intent.putExtra("pdfMediaJson", catalog.getPageArray(article.getPageIndex()).toString());
			intent.putExtra("pdfSelectedMediaIdx", article.getIndex());
			intent.putExtra("pdfMediaDirPath", catalog.getBaseDir().getAbsolutePath());
			intent.putExtra("pdfRawPageIdx", article.getPageIndex());

			context.startActivityForResult(intent, 8922);
			context.overridePendingTransition(R.anim.pdf_av_show_in, R.anim.pdf_av_show_out);
			return true;
		} catch (Throwable t) {
			Log.e("PDF", "Error launching article", t);
			return false;
		}
	}

	public PdfAVActivity() {
		// Fourteen labels from 73% to 246% in steps of about 13 points; index 2 is the 100% label.
		fontSizeLabels =  new String[] {"73%", "86%", "100%", "113%", "126%", "140%", "153%", "166%", "180%", "193%", "206%", "220%", "233%", "246%" };

		// Sets the default to index 2 (100%) and passes it to saveFontSize before any preferences
		// have been read.
		fontSizeIndex = 2;
		saveFontSize(fontSizeIndex);
	}

	@Override
	protected final int loadFontSize() {
		int idx = 2;
		try {
			SharedPreferences prefs = getSharedPreferences("pdfAV", Context.MODE_PRIVATE);
			idx = prefs.getInt("pdfAvFontSize", fontSizeLabels.length / 2);
		} catch (Throwable t) {
		}

		return idx;
	}

	@Override
	public final PdfPageFragment createPageRenderer() {
		return new ArticleWebFragment();
	}

	@Override
	public final ArticlePagerAdapter createPagerAdapter() {
		return new AVArticlePagerAdapter(this, getSupportFragmentManager());
	}

	@Override
	public final ArticleTracker createTracker() {
		if (articleSource == null) {
			articleSource = new ListArticleTracker(articles, getIssueId());
		}

		return articleSource;
	}


	public void layoutOnCloseMoreToolbar(View moreBtn) {
		hideMoreToolbar();
	}


	@Override
	public void layoutOnDecFontSize(View decFontBtn) {
		super.layoutOnDecFontSize(decFontBtn);

		if (fontSizeIndex == 0) {
			fontMinButton.setEnabled(false);
		}
		if (!fontMaxButton.isEnabled()) {
			fontMaxButton.setEnabled(true);
		}

		pagerAdapter.notifyDataSetChanged();
	}

	@Override
	public void layoutOnIncFontSize(View incFontBtn) {
		super.layoutOnIncFontSize(incFontBtn);

		if (fontSizeIndex == fontSizeLabels.length - 1) {
			fontMaxButton.setEnabled(false);
		}
		if (!fontMinButton.isEnabled()) {
			fontMinButton.setEnabled(true);
		}

		pagerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// The result code is the page index plus one, so page 0 returns 1 and the code stays off
		// RESULT_CANCELED (0); with no current article no result is set.
		if (currentArticle != null) {
			setResult(currentArticle.getPageIndex() + 1);
		}
		super.onBackPressed();
	}

	/**
	 * Built from the avShareDateFormat resource in initViews and used only for print file names,
	 * so it is null until initViews runs.
	 */
	SimpleDateFormat dateFormat;

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			hideMoreToolbar();

			PdfAVActivity.this.onBackPressed();
		} else if (v == bookmarkButton) {
			hideMoreToolbar();

			int pos = viewPager2.getCurrentItem();
			// The button's activated state stands for "bookmarked" and flips at once, before the
			// add or remove task has finished its work for the pager position.
			if (!bookmarkButton.isActivated()) {
				bookmarkButton.setActivated(true);
				new AddBookmarkTask(this).execute(pos);
			} else {
				bookmarkButton.setActivated(false);
				new RemoveBookmarkTask(this).execute(pos);
			}
		} else if (v == shareButton) {
			hideMoreToolbar();

			try {
				int pos = viewPager2.getCurrentItem();
				// The cast expects every entry in articles to be an ArticleJsonMedia. Any
				// exception in this branch, including a missing mail app, ends in the
				// noEmailAppFound dialog.
				ArticleJsonMedia article = (ArticleJsonMedia) articles.get(pos);
				String topline = FileUtil.normalizeText(article.getContent().optString("topline", null));
				String title = FileUtil.normalizeText(article.getContent().optString("title", null));
				String subtitle = FileUtil.normalizeText(article.getContent().optString("subtitle", null));
				String teaser = FileUtil.normalizeText(article.getContent().optString("teaser", null));
				// HTML is reduced to plain text and its line breaks are turned back into <br/> for
				// the mail template; optString's "" default and toString keep body non-null.
				String body = Html.fromHtml(article.getContent().optString("body", "")).toString().replaceAll("\n", "<br/>").trim();

				// Each non-null part is followed by two breaks. For example, topline "A", title
				// "B", subtitle and teaser null and body "C" give "A<br/><br/>B<br/><br/>C".
				String content = "";
				if (topline != null) {
					content += topline + "<br/><br/>";
				}
				if (title != null) {
					content += title + "<br/><br/>";
				}
				if (subtitle != null) {
					content += subtitle + "<br/><br/>";
				}
				if (teaser != null) {
					content += teaser + "<br/><br/>";
				}
				if (body != null) {
					content += body;
				}

				final String dateF;
				Date releaseDate = getReleaseDate();
				if (releaseDate == null) {
					dateF = "";
				} else {
					dateF = new SimpleDateFormat("dd.MM.yyyy").format(releaseDate);
				}
				// Template arguments in order: the assembled content, documentName, the release
				// date or "" and the page number; the share is then reported to the tracker.
				String body2 = getString(R.string.avShareMailBodyTemplate, content, documentName, dateF, String.valueOf(article.getPageNumber()));
				createTracker().trackShare(article);

				// use the title as subject, falling back to the subtitle
				String subject;
				if (title != null) {
					subject = title.trim();
				} else {
					subject = null;
				}
				if (subject == null || subject.length() == 0) {
					if (subtitle != null) {
						subject = subtitle.trim();
					} else {
						subject = "";
					}
				}
				// Newlines are removed after the subject format is applied, so a multi-line title
				// still gives a single-line subject.
				ImageShareHelper.sendEmail(PdfAVActivity.this, getString(R.string.avShareSubjectFormat, subject).replace("\n", "").trim(), body2, null);
				AnalyticsHelper.trackContentSelection("Artikel-Detail", "Sharing", subject);
			} catch (Throwable t) {
				showMessageDialog(0, R.string.noEmailAppFound, R.string.ok, null);
			}

		} else if (v == printButton) {
			hideMoreToolbar();

			try {
				int pos = viewPager2.getCurrentItem();
				ArticleJsonMedia article = (ArticleJsonMedia) articles.get(pos);
				// The file name is the title, then "_" and the formatted release date when there
				// is one, with newlines removed and spaces turned into underscores; "Stadt Rat"
				// with no release date becomes "Stadt_Rat". Failures are only printed.
				String fileName = article.getValue("title");

				Date releaseDate = getReleaseDate();
				if (releaseDate != null) {
					String dateF = dateFormat.format(releaseDate);
					fileName += "_" + dateF;
				}

				fileName = fileName.replace("\n", "").trim();
				fileName = fileName.replace(" ", "_").trim();
				PrintHelper.printWebView(fileName, this, pageRenderer.getWebView());
				AnalyticsHelper.trackContentSelection("Teilen (Drucken)", "pdf-edition", groupName);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else if (v == speechPlayButton) {
			hideMoreToolbar();

			int pos = viewPager2.getCurrentItem();
			ArticleJsonMedia article = (ArticleJsonMedia) articles.get(pos);
			AudioItem item = findAudioItem(article);

			// When the mobile data hint applies, playback does not start here; the dialog gets the
			// playback extras and, when one matched, the article's audio media id.
			if (new MobileDataHint(getApplicationContext()).shouldShowHint()) {
				MobileDataDialogFragment fragment = new MobileDataDialogFragment();

				Bundle data = MMMediaBrowserService.createExtras(audioContents, -2L);
				if (item != null) {
					data.putString("bundlePlayerMobileDataUsageArticleId", item.getMediaId());
				}
				fragment.setArguments(data);
				fragment.show(getSupportFragmentManager(), "playerMobileDataUsageDialog");
			} else {
				MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
				// Plays only when a media controller is attached and an audio item matches the
				// article; otherwise the click does nothing.
				if (controller != null && item != null) {
					controller.getTransportControls().playFromMediaId(item.getMediaId(), MMMediaBrowserService.createExtras(audioContents, -2L));
				}
			}
		} else if (v == speechPauseButton) {
			hideMoreToolbar();
			MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
			controller.getTransportControls().stop();
		} else if (v == ressortToggleButton) {
			hideMoreToolbar();
			toggleRessortPanel();
		} else if (v == moreButton) {
			// The More button's activated state follows the toolbar's visibility.
			if (moreToolbar.getVisibility() == View.VISIBLE) {
				hideMoreToolbar();
			} else {
				moreButton.setActivated(true);
				moreToolbar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * When true, initViews skips loading the cover and the articles and hides the resort toggle.
	 */
	private boolean ressortHidden = false;

	@Override
	protected final void initViews(Bundle savedInstanceState) {
		// Tablets are locked to portrait before the base class builds its views.
		if (MMApp.getInstance2().isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.initViews(savedInstanceState);

		backButton = findViewById(R.id.pdfArticleBackButton);
		backButton.setOnClickListener(this);
		dateFormat = new SimpleDateFormat(getString(R.string.avShareDateFormat));
		viewPager2 = (FixedViewPager) findViewById(R.id.pdfArticleViewPager);

		printButton = findViewById(R.id.pdfOverlayPrintOptionBtn);
		if (PrintHelper.isPrintSupported()) {
			printButton.setOnClickListener(this);
		} else {
			printButton.setVisibility(View.GONE);
		}
		bookmarkButton = findViewById(R.id.pdfOverlayBookmarkBtn);
		bookmarkButton.setOnClickListener(this);
		shareButton = findViewById(R.id.pdfOverlayShareBtn);
		shareButton.setOnClickListener(this);
		fontMaxButton = findViewById(R.id.pdfArticleFontMax);
		fontMinButton = findViewById(R.id.pdfArticleFontMin);

		//enable/disable initially
		if (loadFontSize() == fontSizeLabels.length - 1) {
			fontMaxButton.setEnabled(false);
		} else if (loadFontSize() == 0) {
			fontMinButton.setEnabled(false);
		}

		moreToolbar = (View) findViewById(R.id.pdfArticleMoreToolbar);
		moreButton = (ImageButton) findViewById(R.id.pdfArticleMoreBtn);
		moreButton.setOnClickListener(this);

		ressortContainer = findViewById(R.id.articleRessortContainer);
		ressortContainer.setOnClickListener(this);
		ressortToggleButton = findViewById(R.id.pdfArticleRessortToggleBtn);
		ressortToggleButton.setOnClickListener(this);
		coverImage = (ImageView) findViewById(R.id.articleRessortCoverImage);

		ressortListView = (ExpandableListView) findViewById(R.id.articleRessortExpandableListView);

		// DiskCacheStrategy.ALL keeps both the source and the resized image on disk, keyed
		// together with the coverTag signature.
		if (!ressortHidden) {
			RequestBuilder<Drawable> request = Glide.with(this).load(coverUrl);
			request = request.signature(new com.bumptech.glide.signature.ObjectKey(coverTag));
			request
					.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
					.into(coverImage);

			// Must run after ressortListView is looked up above, because loadArticles attaches the
			// resort adapter to it.
			loadArticles();
		} else {
			ressortToggleButton.setVisibility(View.GONE);
		}

		speechPlayButton = (ImageButton) findViewById(R.id.pdfOverlaySpeechPlayBtn);
		speechPlayButton.setOnClickListener(this);
		speechPauseButton = findViewById(R.id.pdfOverlaySpeechPauseBtn);
		speechPauseButton.setOnClickListener(this);

		// With fewer than two articles there is nothing to page through, so the page indicator is
		// hidden.
		if (getArticleCount() < 2) {
			viewPagerHelper.hide(View.INVISIBLE);
		}

		// Restores the saved position, which also checks the bookmark state, syncs the resort list
		// and updates the speech buttons.
		onArticleSelected(savedArticleIdx);

        // Analytics setup failures are swallowed, so the article view still opens without
        // Firebase.
        try {
			FirebaseApp.initializeApp(this, FirebaseOptions.fromResource(this));
			AnalyticsHelper.init(this, FirebaseAnalytics.getInstance(this));
		} catch (Exception ex) {

		}

		// mediaCallback is set when the field is declared, so it is already non-null here.
		CastHelper.init(this, savedInstanceState, MMMediaBrowserService.class, this, mediaCallback);
	}
	
	@Override
	protected final void readIntentExtras() {
		super.readIntentExtras();
		documentName = getIntent().getStringExtra("extra_pdf_document_name");
		groupName = getIntent().getStringExtra("extra_pdf_group_name");
		coverUrl = getIntent().getStringExtra("extra_pdf_cover_url");
		coverTag = getIntent().getStringExtra("extra_pdf_cover_tag");
	}

	@Override
	protected final void addExtrasTo(Intent intent) {
		super.addExtrasTo(intent);

		intent.putExtra("extra_pdf_document_name", documentName);
		intent.putExtra("extra_pdf_group_name", groupName);
		intent.putExtra("extra_pdf_cover_url", coverUrl);
		intent.putExtra("extra_pdf_cover_tag", coverTag);
	}

	protected ImageView coverImage;
	protected ExpandableListView ressortListView;
	private ArrayList<ResultGroup> groups;
	private ResortMenuAdapter adapter;

	protected View ressortContainer, ressortToggleButton;

	private ArticleJsonMedia currentArticle;

	private static String resortName(ArticleJsonMedia article) {
		// falls back to the "resort" content field when no department is set
		String depart = article.getDepartment();
		return ((depart == null) || (depart.length() == 0)) ? article.getContent().optString("resort", "") : depart;
	}

	private void loadArticles() {
		// With no current article and a saved index of 0 or less, the first article is taken from
		// the list before it is cleared.
		if (currentArticle == null && savedArticleIdx <= 0) {
			currentArticle = (ArticleJsonMedia) getArticles().get(0);
		}

		// Rebuilds the shared articles list from every page's annotations, keeping only
		// ArticleJsonMedia entries with a non-empty body.
		articles.clear();
		groups = new ArrayList<ResultGroup>();
		// The Hashtable finds a resort's group by name, while groups keeps the groups in
		// first-seen order.
		Hashtable<String, ResultGroup> resorts = new Hashtable<String, ResultGroup>();

		int pages = PdfReaderActivity.getInstance().getPageItems().length;
		for (int i = 0 ; i<pages; i++) {
			List<Media> pageItems = PdfReaderActivity.getInstance().getAnnotationsForPage(i);

			if (pageItems == null) {
				continue;
			}

			for (Media m : pageItems) {
				if ( (!(m instanceof ArticleJsonMedia))) {
					continue;
				}

				ArticleJsonMedia a1 = (ArticleJsonMedia)m;
				String bodyText = a1.getContent().optString("body", "");
				if (bodyText.isEmpty()) {
					continue;
				}

				String resort = resortName(a1);
				ResultGroup g = resorts.get(resort);
				if (g == null) {
					g = new ResultGroup(this, resort, a1);

					resorts.put(resort, g);
					groups.add(g);

				} else {
					g.items.add(a1);
				}
			}
		}

		// Articles are flattened group by group, so pager order is resort order: if page 0 holds
		// Sport A and Lokal B and page 1 holds Sport C, the order is A, C, B.
		for (int i = 0; i < groups.size(); i++) {
			ResultGroup g = groups.get(i);

			for (int j = 0; j < g.items.size(); j++) {
				ArticleJsonMedia ax = g.items.get(j);
				articles.add(ax);

				// Matching is by page index and article id, not identity, because currentArticle
				// may come from the previous article list; the rebuilt instance replaces it so
				// later identity checks in selectArticle and setCurrentArticle find it.
				if (currentArticle != null && ax.getPageIndex() == currentArticle.getPageIndex() && ax.getArticleId().equals(currentArticle.getArticleId())) {
					currentArticle = ax;
					savedArticleIdx = articles.indexOf(ax);
				}
			}

			// Runs after each group. If nothing has matched yet, the saved index is tried against
			// the list built so far, and if that throws, the first article is used.
			if (currentArticle == null) {
				try {
					currentArticle = (ArticleJsonMedia) articles.get(savedArticleIdx);
				} catch (Exception ex) {
					currentArticle = (ArticleJsonMedia) getArticles().get(0);
				}
			}
		}

		// The adapter handles both group and child clicks in the resort list.
		adapter = new ResortMenuAdapter(this, groups);
		ressortListView.setAdapter(adapter);
		ressortListView.setOnChildClickListener(adapter);
		ressortListView.setOnGroupClickListener(adapter);

		selectArticle(currentArticle);

		pagerAdapter.notifyDataSetChanged();
	}

	public final void setCurrentArticle(ArticleJsonMedia article) {
		// Finds the article by identity. When it is not in articles the pager stays where it is,
		// but currentArticle still changes. An open resort panel is closed afterwards.
		int idx = -1;

		int i = 0;
		for (Media t: articles) {
			if (t == article) {
				idx = i;
				break;
			}

			i++;
		}
		if (idx >= 0) {
			viewPager.setCurrentItem(idx);
		}

		currentArticle = article;

		if (ressortContainer.getVisibility() == View.VISIBLE) {
			toggleRessortPanel();
		}
	}
	
	public final ArticleJsonMedia getCurrentArticle() {
		return currentArticle;
	}

	private void selectArticle(ArticleJsonMedia article) {
		// Works out the article's group and its position in that group, then syncs the adapter,
		// the expanded group and a page indicator sized to that group.
		int selectedGroup = 0;
		int selectedChild = 0;

		// without a matching resort the group index stays 0 while the last group is searched
		ResultGroup group = null;
		for (int i = 0; i < groups.size(); i++) {
			group = groups.get(i);
			if (group.getTitle().equals(resortName(article))) {
				selectedGroup = i;
				break;
			}
		}

		// If no group title matched, group is the last group searched; if groups is empty, group
		// is null and there is nothing to select.
		if (group == null) {
			return;
		}
		// If the article is not in this group, selectedChild stays 0.
		for (int j = 0; j < group.items.size(); j++) {
			ArticleJsonMedia x1 = group.items.get(j);
			if (x1 == article) {
				selectedChild = j;
				break;
			}
		}

		// getSelectedGroup still returns the previous selection here, so the old group is
		// collapsed before the new one is set.
		if (adapter.getSelectedGroup() != selectedGroup) {
			ressortListView.collapseGroup(adapter.getSelectedGroup());
		}

		// The indicator counts articles within the current resort, so it is rebuilt whenever the
		// group size differs from its count.
		if (viewPagerHelper == null || viewPagerHelper.getCount() != group.items.size()) {
			viewPagerHelper = new PageIndicator(container, this, group.items.size());
		}

		viewPagerHelper.select(selectedChild, false);
		adapter.setSelectedGroup(selectedGroup);

		runOnUiThread(new GroupExpander(this, selectedGroup));
		// The scroll is posted 500 ms later, so it runs after the group expansion queued just
		// before it.
		ressortListView.postDelayed(new ScrollToPositionRunnable(this, selectedChild, selectedGroup), 500L);

		adapter.notifyDataSetChanged();
	}

	private void toggleRessortPanel() {
		// Hiding uses INVISIBLE rather than GONE. Opening expands the adapter and re-selects
		// currentArticle so the list shows the article being read.
		if (ressortContainer.getVisibility() == View.VISIBLE) {
			ressortContainer.setVisibility(View.INVISIBLE);
			ressortToggleButton.setActivated(false);
		} else {
			adapter.setExpanded(true);
			ressortContainer.setVisibility(View.VISIBLE);
			ressortToggleButton.setActivated(true);
			selectArticle(currentArticle);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with the registration in onResume; each resume creates and registers a new
		// receiver.
		unregisterReceiver(audioContentReceiver);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Cast connection follows the visible lifetime: connect in onStart, disconnect in onStop.
		CastHelper.connect(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		CastHelper.disconnect(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The content receiver is registered before the service is asked for this issue's items,
		// so it is already listening when they are sent.
		CastHelper.setVolumeStream(this);
		audioContentReceiver = new P4PAudioContentReceiver(this, getMediaLibrary(), getIssueId());
		IntentFilter intentFilter = new IntentFilter("de.wr.epaper.android.p4paudio.CONTENT_RECEIVED");
		registerReceiver(audioContentReceiver, intentFilter);

		Intent requestItemsIntent = new Intent(this, MMMediaBrowserService.class);
		requestItemsIntent.setAction("de.wr.epaper.android.p4pmediabrowser.action.GET_ITEMS");
		requestItemsIntent.putExtra("documentId", getIssueId());
		startService(requestItemsIntent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the index of the article being read under "artIdx".
		outState.putInt("artIdx", savedArticleIdx);
	}

	protected P4PAudioContentReceiver audioContentReceiver;
	private View moreToolbar;
	private ImageButton moreButton;

	private void hideMoreToolbar() {
		moreButton.setActivated(false);
		moreToolbar.setVisibility(View.GONE);
	}

	@Override
	public final void onControllerAvailable(MediaControllerCompat controller) {
		// Replays the controller's current playback state and metadata into the callback, so the
		// buttons reflect playback that was already running.
		mediaCallback.onPlaybackStateChanged(controller.getPlaybackState());
		mediaCallback.onMetadataChanged(controller.getMetadata());
		updateSpeechButtons();
	}

	private MediaControllerCompat.Callback mediaCallback = new MediaSessionCallback(this);

	/**
	 * audioContents stays null until onItemsLoaded; currentAudioContent and playbackState describe
	 * what the controller reports as playing.
	 */
	List<AudioItem> audioContents = null;
	AudioItem currentAudioContent = null;
	int playbackState = PlaybackStateCompat.STATE_NONE;

	final synchronized void updateSpeechButtons() {
		// Chooses one of three states: no audio for the article gives a greyed, disabled play
		// button; the article's audio playing gives the pause button; otherwise the play button
		// shows. It shares the activity monitor with onItemsLoaded, so the list swap and the
		// refresh do not interleave.
		AudioItem chosenItem = findAudioItem(currentArticle);

		if (chosenItem != null) {
			speechPlayButton.setEnabled(true);
			speechPlayButton.setColorFilter(ContextCompat.getColor(this, R.color.pdfOverlaySpeechPlayBtn));

			speechPauseButton.setEnabled(true);

			if (currentAudioContent != null && chosenItem.matchesId(currentAudioContent.getMediaId()) && playbackState == PlaybackStateCompat.STATE_PLAYING) {
				speechPlayButton.setVisibility(View.INVISIBLE);
				speechPauseButton.setVisibility(View.VISIBLE);
			} else {
				speechPlayButton.setVisibility(View.VISIBLE);
				speechPauseButton.setVisibility(View.INVISIBLE);
			}
		} else {
			speechPlayButton.setVisibility(View.VISIBLE);
			speechPlayButton.setColorFilter(ContextCompat.getColor(this, R.color.grey));
			speechPlayButton.setEnabled(false);

			speechPauseButton.setVisibility(View.INVISIBLE);
			speechPauseButton.setEnabled(false);
		}
	}

	private AudioItem findAudioItem(ArticleJsonMedia article) {
		AudioItem audioItem = null;

		// Matching uses the article's id; a null list, empty list or missing id yields
		// null.
		if (audioContents != null && audioContents.size() > 0 && article != null && article.getArticleId() != null) {
			// The first item whose id matches wins.
			for (AudioItem audioContent: audioContents) {
				if (audioContent.matchesId(article.getArticleId())) {
					audioItem = audioContent;
					break;
				}
			}
		}
		return audioItem;
	}

	@Override
	public final synchronized void onItemsLoaded(List<AudioItem> items) {
		// Replaces the whole list and then refreshes the buttons for the current article.
		audioContents = items;
		updateSpeechButtons();
	}

	/**
	 * Created on first use by createTracker and reused afterwards.
	 */
	ListArticleTracker articleSource = null;

	@Override
	public final void onArticleSelected(int position) {
		super.onArticleSelected(position);

		new CheckBookmarkTask(this).execute(position);

		String msg = null;
		if (articles!= null) {
			ArticleJsonMedia art = (ArticleJsonMedia) getArticles().get(position);
			msg = Html.fromHtml(art.getContent().optString("title", "")).toString();

			currentArticle = (ArticleJsonMedia) articles.get(position);
			selectArticle(currentArticle);
		}

		savedArticleIdx = position;
		if (msg != null) {
			AnalyticsHelper.trackScreen(this, "ArticleView - " + msg);
		}
		updateSpeechButtons();
	}
}
