/*
 * Pager screen for the articles of one PDF page: launchArticle packs the page's media JSON,
 * selected index, media directory and page index into an intent. onCreate rebuilds the article
 * list from those extras, with the selected article first and only HTML and JSON articles after
 * it. The pager and a tappable page indicator stay in step through onPageSelected, and each
 * selection is reported to a tracker. Font size is an index into three labels, kept in instance
 * state and shared preferences, and rendering uses a static page loader shared across instances.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.base.App;
import com.obnomex.p4p.media.ArticleHtmlMedia;
import com.obnomex.p4p.media.ArticleJsonMedia;
import com.obnomex.p4p.media.HtmlPageLoader;
import com.obnomex.p4p.media.Media;
import com.obnomex.p4p.media.MediaCache;
import com.obnomex.p4p.media.MediaCatalog;
import com.obnomex.p4p.tracking.ArticleTracker;
import com.obnomex.p4p.tracking.NullArticleTracker;
import com.obnomex.resource.Anims;
import com.obnomex.resource.Ids;
import com.obnomex.resource.Layouts;
import com.obnomex.resource.Strings;
import com.obnomex.util.gui.PageIndicator;
import com.obnomex.util.gui.PageListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Shows one PDF article (other articles can be swiped).
 *
 */
public class PdfArticleViewActivity extends PdfReaderBaseActivity implements ViewPager.OnPageChangeListener, PageListener {
	public static boolean hasLaunched = false;
	protected static HtmlPageLoader renderer;
	private static File rendererMediaDir;
	// Page number of the article the activity was started with.
	protected int articleNumber;

	
	/**
	 * Returns false when no article activity class is configured or anything throws, which is
	 * logged; true only after the activity was started.
	 */
	public static boolean launchArticle(final Activity context, final Media m, final MediaCatalog mediaLibrary) {
		try {
			if (null == PdfReader.getInstance().articleViewActivity) {
				return false;
			}

			final Intent i = new Intent(context, PdfReader.getInstance().articleViewActivity);
			i.putExtra("pdfMediaJson", mediaLibrary.getPageArray(m.getPageIndex()).toString());
			i.putExtra("pdfSelectedMediaIdx", m.getIndex());
			i.putExtra("pdfMediaDirPath", mediaLibrary.getBaseDir().getAbsolutePath());
			i.putExtra("pdfRawPageIdx", m.getPageIndex());
			context.startActivity(i);
			context.overridePendingTransition(Anims.article_open_enter, Anims.article_open_exit);
		} catch (Throwable t) {
			Log.e("PDF", "Error launching article", t);
			return false;
		}
		return true;
	}

	/**
	 * Called by the pager when it settled on a page and by the indicator when one of its pages was
	 * tapped; the tap only moves the pager, which then calls back with its new page.
	 */
	@Override
	public void onPageSelected(int arg0) {
		if (viewPager.getCurrentItem() != arg0)
			viewPager.setCurrentItem(arg0);
		else
			onArticleSelected(arg0);
	}

	/**
	 * Marks the indicator without calling back into the pager, and reports the index to a newly
	 * created tracker.
	 */
	public void onArticleSelected(int arg0) {
		viewPagerHelper.select(arg0, false);
		createTracker().switchArticle(arg0);
	}

	@Override
	public final void onPageScrolled(int pos_, float off, int offPixels) {
	}

	@Override
	public final void onPageScrollStateChanged(int arg0) {
	}

	/** The articles that can be swiped through. */
	public List<Media> articles;
	protected ArticlePagerAdapter pagerAdapter;
	protected ViewPager viewPager;
	protected PageIndicator viewPagerHelper;
	protected PdfPageFragment pageRenderer;
	protected TextView titleView;
	protected MediaCatalog mediaRepository;
	protected File mediaDir;
	/**
	 * Index into fontSizeLabels, 0 to 2; 1 is the default when nothing is stored.
	 */
	protected int fontSizeIndex = 1;
	protected String titleText;
	protected SparseArray<String> pageTitles = new SparseArray<String>();
	protected boolean killProcessOnExit = false;
	protected boolean exitProcessNow = false;
	protected ViewGroup container;
	protected boolean useCustomFonts = true;
	protected String[] fontSizeLabels = {"100%", "130%", "160%"};
	/**
	 * savedArticleIdx comes from the saved state and is applied to the pager in onResume.
	 */
	protected int pendingIndex = 0, savedArticleIdx = 0;
	protected int rawPageIdx;
	protected JSONArray mediaJsonArray;

	/**
	 * Assemble and display the interface of this screen.
	 *
	 * @param bundle optional bundle.
	 */
	protected void initViews(final Bundle bundle) {
		// onCreate may already have called finish for a custom article set, and then no views are
		// built.
		if (isFinishing()) {
			return;
		}

		this.setContentView(Layouts.pdf_article_view);
		useCustomFonts = App.getInstance().isTablet();
		container = (ViewGroup) findViewById(Ids.article_indicator);

		viewPagerHelper = new PageIndicator(container, this, getArticleCount());
		if (bundle != null) {
			// Restores only the indicator selection here; the pager itself is moved later in
			// onResume.
			viewPagerHelper.select(bundle.getInt("artIdx", 0), false);
		}

		this.titleView = (TextView) this.findViewById(Ids.article_title);

		this.titleText = getString(Strings.article_title_format);

		if (this.titleView != null) {
			// Shows the page number of the article the screen opened with, not the current one.
			this.titleView.setText(String.format(titleText, articleNumber));
		}
		pagerAdapter = createPagerAdapter();
		viewPager = (ViewPager) this.findViewById(Ids.article_pager);
		// The pager keeps no state of its own, so its position comes only from the artIdx value
		// handled by this class.
		viewPager.setSaveEnabled(false);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
	}

	protected final void saveFontSize(final int index) {
		try {
			SharedPreferences.Editor editor = getSharedPreferences("pdfAV", 0).edit();
			editor.putInt("pdfAvFontSize", index);
			editor.commit();
		} catch (Throwable t) {
		}
	}

	// the article's URL for the current font size
	protected final String getArticleTitle(final int idx) {
		// Only HTML articles have URLs; other articles give null. Index 0 gives the small URL, 1
		// the default one and any higher index the big one.
		if (!(articles.get(idx) instanceof ArticleHtmlMedia)) {
			return null;
		}

		switch (fontSizeIndex) {
			case 0:
				return ((ArticleHtmlMedia) articles.get(idx)).getSmallUrl();
			case 1:
				return ((ArticleHtmlMedia) articles.get(idx)).getDefaultUrl();
			default:
				return ((ArticleHtmlMedia) articles.get(idx)).getBigUrl();
		}
	}

	public PdfPageFragment createPageRenderer() {
		return new PdfPageFragment();
	}

	public void layoutOnBackBtn(final View vb) {
		this.onBackPressed();
	}

	public void layoutOnDecFontSize(final View vb) {
		try {
			boolean changed = false;
			// Stops at 0; the current page is reloaded only when the index changed, and any
			// failure in that reload is ignored.
			if (fontSizeIndex > 0) {
				fontSizeIndex--;
				changed = true;
			}

			if (changed) {
				pageRenderer.loadPage(viewPager.getCurrentItem());
			}
		} catch (Throwable t) {
		}
	}

	public void layoutOnIncFontSize(final View vb) {
		try {
			boolean changed = false;
			// The upper bound is the last label, index 2 with three labels.
			if (fontSizeIndex < fontSizeLabels.length - 1) {
				changed = true;
				fontSizeIndex++;
			}

			if (changed) {
				pageRenderer.loadPage(viewPager.getCurrentItem());
			}
		} catch (Throwable t) {
		}
	}

	public ArticlePagerAdapter createPagerAdapter() {
		return new ArticlePagerAdapter(this, getSupportFragmentManager());
	}

	/**
	 * Makes a new do-nothing tracker on each call, so a subclass must override this to record
	 * anything.
	 */
	public ArticleTracker createTracker() {
		return new NullArticleTracker();
	}

	protected final HtmlPageLoader getRenderer() {

		// A single static renderer is shared by instances with the same media directory and keeps
		// the font settings of the one that built it.
		if (renderer == null || rendererMediaDir == null || !rendererMediaDir.equals(this.mediaDir)) {
			try {
				renderer = new HtmlPageLoader(this.getCacheFile(), this.mediaDir, this.fontSizeLabels,
						this.fontSizeIndex);
				// Set only after the loader was built, so a failed build is tried again on the
				// next call.
				rendererMediaDir = this.mediaDir;
			} catch (Throwable t) {
				t.printStackTrace();
				this.close();
			}
		}
		return renderer;
	}


	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(Anims.article_close_enter, Anims.article_close_exit);
		// Set after finish, which does not destroy the activity at once, so onDestroy sees it and
		// ends the process when the intent asked for killProcessOnExit.
		this.exitProcessNow = this.killProcessOnExit;
	}

	@Override
	protected final void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		killProcessOnExit = getIntent().getBooleanExtra("killProcessOnExit", false);
		try {
			// A fresh start reads the stored preference; a recreation takes the saved mSize,
			// defaulting to 1.
			fontSizeIndex = bundle == null ? loadFontSize() : bundle.getInt("mSize", 1);
			articles = new ArrayList<Media>();
			mediaDir = new File(getIntent().getStringExtra("pdfMediaDirPath"));
			mediaRepository = MediaCache.readCatalog(mediaDir);

			final String jsonStr = getIntent().getStringExtra("pdfMediaJson");
			rawPageIdx = getIntent().getIntExtra("pdfRawPageIdx", 0);
			mediaJsonArray = jsonStr == null ? new JSONArray() : new JSONArray(jsonStr);
			List<Media> allMedia = mediaRepository.parseMedia(mediaJsonArray, rawPageIdx);
			if (getIntent().hasExtra("CustomSetOfArticles") || getIntent().hasExtra("CustomSetOfArticlesFilePath")) {
				// custom article sets are not shown here
				layoutOnBackBtn(null);
			} else {
				// the selected article first, then the other articles for swiping
				final Media startMedia = allMedia.remove(getIntent().getIntExtra("pdfSelectedMediaIdx", 0));
				articleNumber = startMedia.getPageNumber();
				articles.add(startMedia);
				for (int i = 0; i < allMedia.size(); i++) {
					Media curArticle = allMedia.get(i);
					if ((curArticle instanceof ArticleHtmlMedia) || (curArticle instanceof ArticleJsonMedia)) {
						articles.add(curArticle);
					}
				}
			}

			if (bundle != null) {
				savedArticleIdx = bundle.getInt("artIdx", 0);
			}
			initViews(bundle);
		} catch (Throwable t) {
			Log.e("PDF", "Error launching article act", t);
			// Any failure in reading the extras, the catalog or the JSON closes the screen.
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (exitProcessNow)
			System.exit(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		createTracker().sendOpenEvent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Position 0 needs no move, since the pager starts there.
		if (savedArticleIdx > 0) {
			viewPager.setCurrentItem(savedArticleIdx, false);
		}
		createTracker().switchArticle(savedArticleIdx);
	}

	@Override
	protected void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putInt("mSize", fontSizeIndex);
		// Both keys are read back in onCreate and initViews after recreation.
		bundle.putInt("artIdx", viewPager.getCurrentItem());
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saving on every stop makes the chosen size the start value for the next fresh launch.
		saveFontSize(fontSizeIndex);
	}

	public final MediaCatalog getMediaLibrary() {
		return this.mediaRepository;
	}

	public final File getMediaDir() {
		return this.mediaDir;
	}

	public final List<Media> getArticles() {
		return this.articles;
	}

	protected final int getArticleCount() {
		return articles.size();
	}

	@Override
	public final View createPageView() {
		// Inflated against the container for its layout parameters but not attached; the caller
		// adds it.
		return LayoutInflater.from(this).inflate(Layouts.article_indicator_item, this.container, false);
	}

	protected int loadFontSize() {
		try {
			return getSharedPreferences("pdfAV", 0).getInt("pdfAvFontSize", 1);
		} catch (Throwable t) {
		}
		return 1;
	}
}
