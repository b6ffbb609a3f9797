/*
 * Hosts the PDF reader: it opens the document file on a background task, or reuses a document
 * already held in static fields. Once the document is ready, finishSetup builds the page list, the
 * tile cache, the pager adapter and the overlay, then moves to the start page. Single pages are
 * used in portrait and paired spreads otherwise. The document, annotations, search adapter, cache
 * and download manager are static, so they outlive one activity instance; onCreate and close
 * release them when the file changes or the reader closes. When a page is shown, onPageShown
 * stores the last-read page, requests downloads for the visible and following pages, opens HTML5
 * media and switches the keyboard mode for crossword pages.
 */
package com.obnomex.pdf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.base.App;
import com.obnomex.base.AppConfig;
import com.obnomex.p4p.cache.CacheGroup;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.tracking.AnalyticsTracker;
import com.obnomex.p4p.tracking.ReaderRichMediaTracker;
import com.obnomex.p4p.tracking.RichMediaTracker;
import com.obnomex.p4p.media.ArticleHtmlMedia;
import com.obnomex.p4p.media.ArticleJsonMedia;
import com.obnomex.p4p.media.ExternalMedia;
import com.obnomex.p4p.media.Html5Media;
import com.obnomex.p4p.media.Media;
import com.obnomex.p4p.media.MediaCatalog;
import com.obnomex.p4p.media.PageLinkMedia;
import com.obnomex.p4p.media.PromptedMedia;
import com.obnomex.p4p.media.UrlMedia;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.pdf.engine.CachedPdfDocument;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PageFragment2;
import com.obnomex.pdf.engine.PageView;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.TileManager;
import com.obnomex.pdf.engine.search.SearchResultsAdapter;
import com.obnomex.pdf.engine.search.WordIndexSearchProvider;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.ObjectType;
import com.obnomex.pdf.interactive2.InteractiveObjectManager;
import com.obnomex.pdf.interactive2.PageObjects;
import com.obnomex.resource.Dimens;
import com.obnomex.resource.Drawables;
import com.obnomex.resource.Ids;
import com.obnomex.resource.Layouts;
import com.obnomex.resource.PrimaryIds;
import com.obnomex.resource.ResourceIds;
import com.obnomex.resource.Strings;
import com.obnomex.util.BitmapLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PdfReaderActivity extends PdfReaderBaseActivity implements EventListener, PageStateListener {
    public static final String TAG3 = PdfReaderActivity.class.getSimpleName();

    //The rendering cache
    protected static TileManager renderCache = null;

    //The singleton for this activity
    private static PdfReaderActivity instance = null;

    //The open pdf file
    protected static PdfDocument document = null;

    //Full text search engine
    protected static SearchResultsAdapter layoutEngine = null;

    /**
     * Cleared to null by close() and by onCreate when a different file is opened;
     * getAnnotationsForPage returns null while it is null.
     */
    public static MediaCatalog annotations = null;
	
	//The download manager for this pdf file
	protected static CacheGroup downloadManager = null;

	//Size calculation precomputed values
	protected int minPageGap, maxPageGap, pageGapLarge;
	/**
	 * Read from an integer resource in onCreate; when it is larger than minPageGap or
	 * toolbarHeight, it replaces those values and the related sizes are scaled to match.
	 */
	protected int screenColumns;
	protected int toolbarHeight, toolbarHeightLarge, toolbarShadowHeight;

	public static SearchResultsAdapter getLayoutEngine() {
		return layoutEngine;
	}

	/**
	 * Captured from the configuration in onCreate; finishSetup uses it to choose buildLogicalPages
	 * (portrait) or buildRawPages (otherwise).
	 */
	private boolean portrait = true;

	//Whether the document setup has completed
	private boolean initialized = false;

	//Saved state if load is postponed
	private Bundle pendingState = null;

	//Has overlay
	protected boolean hasOverlay = true;

	/**
     * A pager view, that is the main view of the pdf reader 
     */
    protected ViewPager pager;
    
    /**
     * Starts the task that opens the PDF file
     */
    private boolean startLoadTask() {
    	// Returns false when the file does not exist or anything throws while starting the task;
    	// onCreate then finishes the activity. A true result only means the task was started, not
    	// that the document opened.
    	try {
    		File src = new File(getFilePath());
    		if(!src.exists()) return false;
    		loadTask = new OpenDocumentTask(this);
    		loadTask.execute(new File[] {src});
    		return true;
    	}catch(Throwable tr) {
    		return false;
    	}
    }

    //The load document task
    protected OpenDocumentTask loadTask = null;
    
    /**
     * The page list adapter
     */
    public PageListAdapter overlay;

    /**
     * Progress bar manager
     */
    protected ProgressHolder progressOverlay;

    /**
     * The ViewPager adapter
     */
    protected PdfPagerAdapter pagerAdapter;

    //Convert between logical and physical layout
    protected List<PdfViewPage> logicalPages;

    /**
     * Shows the overlay
     */
    private void showOverlay() {
    	// Shows the overlay only when an overlay exists, visible pages are known and overlays are
    	// enabled; the progress bar follows the overlay's visibility.
    	if ((overlay != null) && (getVisiblePhysicalPages() != null) && hasOverlay) {
    		overlay.showSelection(getVisiblePhysicalPages());
    		if(progressOverlay != null) progressOverlay.updateVisibility(true);
    	}
    }
    
	/**
	 * Hide overlay
	 */
	private void hideOverlay() {
		if ((overlay != null) && hasOverlay) {
			overlay.hideOverlay();
			if(progressOverlay != null) progressOverlay.updateVisibility(false);
		}
	}
	
	//High density screen
	private boolean highDensity = false;
	
	/**
	 * Compute the cache size for this reader
	 */
	private int computeCacheSize() {
		// Uses a third of the memory budget, capped by PdfReader.maxCacheSizeMB in bytes (shifted
		// by 20) and by 64 MiB. Example: a budget of 96,000,000 gives 32,000,000; with
		// maxCacheSizeMB 50 the cap is 52,428,800, so the result is 32,000,000.
		int memMB = computeMemoryBudget()/3;
		return Math.min(memMB, Math.min((PdfReader.maxCacheSizeMB << 20), 67108864));
	}
	
	/**
	 * Compute the memory budget for this reader
	 */
	private int computeMemoryBudget() {
		//Bitmap budget
		long maxMem = Runtime.getRuntime().maxMemory();
		// Clamps the heap limit so the later cast to int cannot overflow.
		if(maxMem > (long)Integer.MAX_VALUE) maxMem = (long)Integer.MAX_VALUE;
		// Takes half the heap limit in bytes, despite the variable name.
		int memMB = (int)(maxMem >> 1L);
		
		Display disp = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		disp.getMetrics(metrics);
		
		// Side effect: marks the screen as high density whenever this budget is computed.
		if(metrics.density > 1.6f) highDensity=true;

		// Takes the largest of 24,000,000, half the heap, and eight full screens at four bytes per
		// pixel. Example: 1080x1920 gives 66,355,200; with a 256 MiB heap, half is 134,217,728,
		// which wins.
		return Math.max(24000000, Math.max((metrics.widthPixels * metrics.heightPixels * 4 * 8), (int)memMB));
	}
	
	//The Rendering Cache
	public static TileManager getRenderCache() {
		return renderCache;
	}
	
	/**
	 * Whether the open statistics were sent
	 */
	protected boolean statsSent = false;

	/**
	 * Report opening of publication. 
	 */
	private void reportOpen() {
		// Reports at most once. statsSent is set only after tracking succeeds, so a failure (for
		// example, no visible pages yet) is swallowed and a later call can try again. The page
		// number sent is one-based.
		if(statsSent) return;
		try {
			int page = getVisiblePhysicalPages()[0] + 1;
            App.getInstance();
            AnalyticsTracker.trackOpenIssue(this.getIssueId(), getGroupId(), page, "pdf");
			statsSent = true;
		}catch(Throwable tr) {
			//Unable to report open issue.
		}
	}

	//Media link handler
	protected RichMediaTracker linkHandler;
	
	private RichMediaTracker createLinkHandler() {
		// Created lazily by handleAnnotationClick and handleMediaLink on first use.
		return new ReaderRichMediaTracker(this);
	}

	/**
	 * Call after pages are reloaded
	 */
	@Override
	public final void onPagesUpdated(final int pagesLoaded, boolean[] reportBack) {
		// Marks the reloaded pages as valid on a cached document, then posts the progress update
		// to the UI thread.
		if((document != null) && (document instanceof CachedPdfDocument)) {
			((CachedPdfDocument)document).setValidPages(reportBack);
		}

		runOnUiThread(new UpdateProgressRunnable(this, reportBack)); 
	}

	/**
	 * Whether reaching the last page asks to close the reader: only a preview ends there, the full
	 * issue does not.
	 */
	protected boolean shouldNotifyPageLoad() {
		return hasPreviewLimit();
	}

	static void onPageLoaded(PdfReaderActivity activity, PageFragment page) {
		// Shows the dialog on the UI thread only when a preview limit applies.
		if(activity.shouldNotifyPageLoad()) {
			activity.runOnUiThread(new ShowDialogRunnable(activity));
		}
	}

	static void onPageLayoutChanged(PdfReaderActivity activity, PageFragment page, int position) {
		activity.onLayoutChanged();
	}

	/**
	 * Called when a page is shown in the pager
	 */
	static void onPageShown(PdfReaderActivity activity, PageFragment2 page, int position,
			int[] rawPageIdx, int[] logicalPageIdx, int[] logicalPageNo) {
		// Runs for each pager page shown: it refreshes the overlay selection, opens media, stores
		// the reading position, schedules downloads and sets the keyboard mode.
		page.onPageScrolled(500);
		activity.onPagesLoaded();

		PageListAdapter pageList = activity.overlay;
		if(pageList != null) pageList.updateSelection(rawPageIdx);

		//Open the first HTML5 media of the shown pages
		outer:
		for(int i = 0;i < rawPageIdx.length;i++) {
			List<Media> media = page.getAnnotations(rawPageIdx[i]);
			if(media != null) {
				for(int j = 0;j < media.size();j++) {
					Media item = media.get(j);
					if(item instanceof Html5Media) {
						PdfHTML5Activity.launchReader(activity, (Html5Media)item);
						break outer;
					}
				}
			}
		}

		// The position is stored only for non-negative issue ids. Cloud sync receives the raw page
		// index, while local storage receives the logical page index.
		if(activity.getIssueId() >= 0) {
			if(AppConfig.cloudSyncEnabled) {
				CloudBookmarkManager.getInstance().setLastReadPage(activity.getIssueId(), rawPageIdx[0]);
			}
			if(AppConfig.storeLastPage) {
				PdfReader.getInstance();
				PdfReader.saveLastReadPage(activity.getIssueId(), logicalPageIdx[0]);
			}
		}

		//Preload the visible pages and the ones that follow
		PdfDocument doc = document;
		if((doc != null) && (doc instanceof CachedPdfDocument) && (activity.getVisiblePhysicalPages() != null)) {
			CachedPdfDocument cached = (CachedPdfDocument)document;
			int[] visible = activity.getVisiblePhysicalPages();
			// The first half of this array covers the visible pages; the second half covers the
			// same number of pages after the highest visible one. An entry of -1 means the page is
			// already valid. Example: visible {4,5} with page 4 valid gives {-1, d5, d6, d7}. The
			// service is started only if some entry is 0 or greater.
			int[] downloads = new int[visible.length * 2];
			int lastPage = -1;
			boolean hasDownloads = false;
			for(int i = 0;i < visible.length;i++) {
				downloads[i] = cached.getDownloadIndex(visible[i]);
				if(cached.isValidPage(visible[i])) downloads[i] = -1;
				if(downloads[i] >= 0) hasDownloads = true;
				if(visible[i] > lastPage) lastPage = visible[i];
			}

			if(lastPage >= 0) {
				for(int i = visible.length;i < visible.length * 2;i++) {
					lastPage++;
					downloads[i] = cached.getDownloadIndex(lastPage);
					if(cached.isValidPage(lastPage)) downloads[i] = -1;
					if(downloads[i] >= 0) hasDownloads = true;
				}
			}

			if(hasDownloads) {
				PdfPPDService.startRendering(activity, activity.getFile(), activity.getAkamaiUrlTemplate(),
						activity.getUrlTemplate(), activity.isSecureDownload(), downloads);
			}
		}

		//Crossword pages need the resizing soft input mode
		PdfViewPage viewPage = page.getPage2();
		// The left part is checked first. If it exists but has no object list, checkSecond turns
		// false and the right part is never checked.
		boolean hasCrossword = false;
		if(viewPage != null) {
			boolean checkSecond = true;
			if(viewPage.getLeftPart() != null) {
				PageObjects objects = InteractiveObjectManager.getInstance()
						.getPageObjects(viewPage.getLeftPart().getPageIndex());
				if(objects == null) {
					checkSecond = false;
				} else {
					for(InteractiveObject obj : objects.objects) {
						if(obj.getType() == ObjectType.CROSSWORD) {
							hasCrossword = true;
							break;
						}
					}
				}
			}

			if(!hasCrossword && checkSecond && (viewPage.getRightPart() != null)) {
				PageObjects objects = InteractiveObjectManager.getInstance()
						.getPageObjects(viewPage.getRightPart().getPageIndex());
				if(objects != null) {
					for(InteractiveObject obj : objects.objects) {
						if(obj.getType() == ObjectType.CROSSWORD) {
							hasCrossword = true;
							break;
						}
					}
				}
			}
		}

		// Resize mode is used only when a crossword was found; otherwise the window pans and the
		// keyboard is hidden.
		activity.setSoftInputAdjust(hasCrossword);
	}

	/**
	 * Create the object used for page rendering
	 */
	protected static PageFragment2 openDocument(int pageIdx) {
		// Builds a fresh PageFragment2 for the given page index on each call.
		PageFragment2 pgr = PageFragment2.newInstance(pageIdx); 
		return pgr;
	}

	public static PdfDocument getActiveDocument() { return document; }

	/**
	 * Needs an open document; document is null before loading and after close.
	 */
	public static PageView[] getPageItems() { return document.getPages(); }

	//Media annotations for a page
    public static List<Media> getAnnotationsForPage(int index) {
		if(annotations == null) return null;
        return annotations.getMediaForPage(index);
    }

	protected SearchResultsAdapter createLayoutEngine(PdfDocument document) {
		// Picks the search source in this order: the server word index if it is available, then
		// local text search if it is enabled and the document supports it, otherwise none. The
		// result is stored in the static field and also returned.
		if(isServerTextSearchEnabled()) {
			WordIndexSearchProvider engine =
					new WordIndexSearchProvider(getDirectory(), document);
			if(engine.isAvailable()) {
				layoutEngine = new SearchResultsAdapter(engine);
			} else if(isLocalTextSearchEnabled() && document.isAvailable()) {
				//Fall back to local search
				layoutEngine = new SearchResultsAdapter(document);
			} else layoutEngine = null;
		}

		else if(isLocalTextSearchEnabled() && document.isAvailable()) layoutEngine = new SearchResultsAdapter(document);
		else layoutEngine = null;

		return layoutEngine;
	}

	public static PdfReaderActivity getInstance() {
		return instance;
	}

	public static PdfDocument getDocument() {
		return document;
	}

	public static MediaCatalog getAnnotations() {
		return annotations;
	}

	public final int getPageGapLarge() {
		return pageGapLarge;
	}

	//Show the overlay user interface
	public final void showControls() {
		showOverlay();
	}

	//Hide the overlay user interface
	public final void hideControls() {
		hideOverlay();
	}

	public final boolean turnPageBack() {
		// Does not change the pager position; it only refreshes the tiles of the current
		// PageFragment2 and returns false for any other page type or when there is no current
		// page.
		if((pagerAdapter.currentPage != null) &&
				(pagerAdapter.currentPage instanceof PageFragment2)) {
			((PageFragment2)pagerAdapter.currentPage).refreshTiles();
			return true;
		}

		else return false;
	}

	public final boolean isPageTurnable() {
		if((pagerAdapter.currentPage != null) &&
				(pagerAdapter.currentPage instanceof PageFragment2)) {
			// Returns the current page's zoom state; false when no PageFragment2 is current.
			return ((PageFragment2)pagerAdapter.currentPage).isZoomed();
		}

		else return false;
	}

	public final boolean turnPageForward() {
		if((pagerAdapter.currentPage != null) &&
				(pagerAdapter.currentPage instanceof PageFragment2)) {
			((PageFragment2)pagerAdapter.currentPage).refreshPages();
			return true;
		}

		else return false;
	}

	public final PageListAdapter getOverlay() {
		return overlay;
	}

	public final boolean isOverlayShown() {
		// Without an overlay, nothing counts as shown.
		return overlay == null ? false : overlay.isVisible();
	}

	/**
	 * The bitmap loader instance
	 */
	protected BitmapLoader imageLoader;
	public final BitmapLoader getImageLoader() {
		// Created on first request and reused afterwards.
		if(imageLoader == null)
			imageLoader = BitmapLoader.createHolder(Layouts.thumbnailItem).inflateRenderer();

		return imageLoader;
	}
	
	/**
	 * The placeholder bitmap
	 */
	protected Bitmap placeholderBitmap;
	public final Bitmap getPlaceholderBitmap() {
		if(placeholderBitmap == null) {
			// Decoded once on first request and kept for the activity's lifetime.
			placeholderBitmap = BitmapFactory.decodeResource(getResources(), Drawables.pagePlaceholder);
		}
		
		return placeholderBitmap;
	}
	
	/**
	 * Get bitmaps for nav icons
	 */
	protected Bitmap[] navIcons;
	public final Bitmap[] getNavIcons() {
		if(navIcons == null) {
			// Index 0 holds the previous icon and index 1 the next icon.
			navIcons = new Bitmap[2];
			navIcons[0] = BitmapFactory.decodeResource(getResources(), Drawables.navIconPrevious);
			navIcons[1] = BitmapFactory.decodeResource(getResources(), Drawables.navIconNext);
		}
		
		return navIcons;
	}

	//Window insets
	protected WindowInsetsCompat insets;

	public final WindowInsetsCompat getInsets() {
		return insets;
	}

	@Override
	public final boolean onEvent(String name, Object data) {
		// Events that arrive while the activity is not resumed are refused with false. A bookmarks
		// update reloads the overlay selection; any other resumed event is accepted unchanged.
		if(!isActivityResumed()) return false;

		if(name.equals("evBookmarksUpdated")) {
			if(overlay != null) overlay.reloadSelection();
		}

		return true;
	}

	/**
	 * Opens the first media of the list
	 */
	public boolean handleAnnotationClick(List<Media> mediaList) {
		// Only the first item is used, and the list must not be empty. Prompted and external media
		// are tracked as not-in-reader only when open succeeds, yet still return true. URL media
		// return true even if launching fails. Article, HTML5 and page-link media fall through to
		// in-reader tracking. Unknown types return false.
		Media media = mediaList.get(0);
		if(media == null) return false;

		if(linkHandler == null) linkHandler = createLinkHandler();

		if(media instanceof PromptedMedia) {
			if(((PromptedMedia)media).open(this, getText(Strings.mediaOpenPrompt)))
				linkHandler.trackOpen(media, false);
			return true;
		}

		if((media instanceof ArticleHtmlMedia) || (media instanceof ArticleJsonMedia)) {
			// Articles open only when an article view activity is configured.
			if(PdfReader.getInstance().articleViewActivity == null) return false;
			if(!PdfArticleViewActivity.launchArticle(this, media, annotations)) return false;
		} else if(media instanceof Html5Media) {
			if(!PdfHTML5Activity.launchReader(this, (Html5Media)media)) return false;
		} else if(media instanceof ExternalMedia) {
			if(((ExternalMedia)media).open(this))
				linkHandler.trackOpen(media, false);
			return true;
		} else if(media instanceof PageLinkMedia) {
			goToLogicalPage(new int[] {((PageLinkMedia)media).getPage()}, false);
		} else if(media instanceof UrlMedia) {
			try {
				String url = ((UrlMedia)media).getUrl();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
				linkHandler.trackOpen(media, false);
			}catch(Throwable tr) {}
			return true;
		} else {
			return false;
		}

		linkHandler.trackOpen(media, true);
		return true;
	}

	/**
	 * Passes a link action to the media handler
	 */
	public final boolean handleMediaLink(List<Media> mediaList, String link) {
		// Each media item is offered the link in list order; the first handler that accepts it
		// ends the search.
		if(linkHandler == null) linkHandler = createLinkHandler();

		for(Media media : mediaList) {
			if(linkHandler.handleLink(media, link)) return true;
		}

		return false;
	}

	/**
	 * Whether this device uses wide-screen layout
	 */
	public boolean isWideScreen() {
		// Defaults to false, so setSoftInputAdjust never uses resize mode unless a subclass
		// returns true here.
		return false;
	}

	protected void onBeforeLoad(Bundle savedState) {}

	protected void onLoaded(boolean success) {}

	/**
	 * The task has completed
	 */
	protected final void finishSetup(boolean success, Bundle savedState) {
		// A failed load closes the activity. The page list is built before navigation because
		// goToLogicalPage and goToRawPage return false while it is null. The static render cache
		// is created once and reused by later instances.
		if(!success) {
			finish();
			return;
		}
		
		//Create logical page configuration
		logicalPages = (portrait) ? buildLogicalPages(document) : buildRawPages(document);

		//Create the rendering cache
		if(renderCache == null) renderCache =
    			new TileManager(getDirectory(), computeMemoryBudget(), computeCacheSize());

		//Create the pager adapter
		PdfView.clearToolbar();
		// The adapter receives the saved state, and the pager's own state saving is turned off in
		// onCreate.
		pagerAdapter = new PdfPagerAdapter(this, savedState);
		pager.setAdapter(pagerAdapter);

		//Create page list adapter
		overlay = createOverlay();

		//Reset all pending loads
		renderCache.cancelAllPages();

		//Go to the start index, if any
		if(getIntent() != null) {
			// Start-page priority: a logical page index extra, then a raw page index extra, then
			// raw page 0. The open is reported only when an intent exists.
			if(getIntent().hasExtra("PDF_START_LOGICAL_PAGE_IDX")) goToLogicalPage(
					new int[] {getIntent().getIntExtra("PDF_START_LOGICAL_PAGE_IDX", 0)}, false);
			else if(getIntent().hasExtra("PDF_START_RAW_PAGE_IDX"))
				goToRawPage(new int[] {getIntent().getIntExtra("PDF_START_RAW_PAGE_IDX", 0)}, false);
			else goToRawPage(new int[] {0}, false);

			reportOpen();
		}

		// Setting the flag first lets the replayed restore below actually run, because
		// onRestoreInstanceState stores state instead of applying it while the flag is false.
		initialized = true;
		if(pendingState != null) {
			onRestoreInstanceState(pendingState);
			pendingState = null;
		}

		if(overlay != null) overlay.reloadSelection();

		//Post a delayed page refresh
		pager.postDelayed(new RefreshPagesRunnable(this), 1000);
		// Posts a page refresh after one second and then calls the subclass hook with the result.
		onLoaded(success);
	}

	/**
	 * Check whether a page is available
	 */
	protected final boolean isPageAvailable(PageView view) {
		// With cloud sync, a page counts as available when it has a bookmark. Otherwise it counts
		// as available when the download manager holds a revision for its first logical index, and
		// never without a download manager.
		if (AppConfig.cloudSyncEnabled) {
			return CloudBookmarkManager.getInstance().hasBookmark(getIssueId(), view.getPageIndex());
		}

		if(downloadManager == null) return false;
		return downloadManager.hasRevision(view.getLogicalPageIndexes()[0]);
	}

    /**
     * Check whether all pages are available
     */
    protected final boolean isPagesLoaded(int[] pageIndex) {
    	// True only for a non-empty array in which every page is available. A null or empty array,
    	// or any exception such as an out-of-range index or no document, gives false.
    	try {
    		if(pageIndex != null && pageIndex.length > 0) {
    			for(int i = 0;i < pageIndex.length;i++)
    				if(!isPageAvailable(getPageItems()[pageIndex[i]]))
    					return false;

    			return true;
			}
		}catch (Throwable t) {
		}

		return false;
    }

	//Pending page download batch
	protected ThumbnailBatch pendingLoad = null;

    /**
	 * Go to a logical page
	 */
	public final boolean goToLogicalPage(int[] pageIdx, boolean b) {
		// One index matches the entry holding that logical page, single or spread. Two indexes
		// match on the second one only. Any other length is accepted only as a custom page marked
		// -1000 whose whole index array is equal. The array must not be empty. The second argument
		// is the pager's smooth-scroll flag. Example: entries [0],[1,2],[3,4] with {2} selects
		// position 1.
		if(logicalPages == null) return false;

		if(pageIdx.length == 1) {
			for(int i = 0;i < logicalPages.size();i++) {
				PdfViewPage lp = logicalPages.get(i);
				if(lp.isCustomPage()) continue;
				
				int[] logical = lp.getLogicalPageIdx();
				if(logical.length == 1) {
					if(logical[0] == pageIdx[0]) {
						visiblePhysicalPages = lp.getRawPageIdx();
						visibleLogicalPages = lp.getLogicalPageIdx();
						visibleLogicalPageNumbers = lp.getLogicalPageNo();
						pager.setCurrentItem(i, b);
						return true;
					}
				}

				else if(logical.length == 2) {
					if((logical[0] == pageIdx[0]) || (logical[1] == pageIdx[0])) {
						visiblePhysicalPages = lp.getRawPageIdx();
						visibleLogicalPages = lp.getLogicalPageIdx();
						visibleLogicalPageNumbers = lp.getLogicalPageNo();
						pager.setCurrentItem(i, b);
						return true;
					}
				}
			}

			return false;
		} 
		
		else if(pageIdx.length == 2) {
			for(int i = 0;i < logicalPages.size();i++) {
				PdfViewPage lp = logicalPages.get(i);
				if(lp.isCustomPage()) continue;

				int[] logical = lp.getLogicalPageIdx();
				if(logical.length == 1) {
					if(logical[0] == pageIdx[1]) {
						visiblePhysicalPages = lp.getRawPageIdx();
						visibleLogicalPages = lp.getLogicalPageIdx();
						visibleLogicalPageNumbers = lp.getLogicalPageNo();
						pager.setCurrentItem(i, b);
						return true;
					}
				}

				else if(logical.length == 2) {
					if((logical[0] == pageIdx[1]) || (logical[1] == pageIdx[1])) {
						visiblePhysicalPages = lp.getRawPageIdx();
						visibleLogicalPages = lp.getLogicalPageIdx();
						visibleLogicalPageNumbers = lp.getLogicalPageNo();
						pager.setCurrentItem(i, b);
						return true;
					}
				}
			}

			return false;
		} 

		else {
			//Load custom page
			if(pageIdx[0] == -1000) {
				for(int i = 0;i < logicalPages.size();i++) {
					PdfViewPage lp = logicalPages.get(i);
					if(!lp.isCustomPage()) continue;

					if(Arrays.equals(pageIdx, lp.getLogicalPageIdx())) {
						visiblePhysicalPages = lp.getRawPageIdx();
						visibleLogicalPages = lp.getLogicalPageIdx();
						visibleLogicalPageNumbers = lp.getLogicalPageNo();
						pager.setCurrentItem(i, b);
						return true;
					}
				}
			}

			return false;
		}
	}

	protected PageFragment createPageView(int index) { return null; }
	
	/**
	 * Build the logical pages for single page layout
	 */
	protected List<PdfViewPage> buildLogicalPages(PdfDocument datasource) {
		// Creates one entry per PDF page. Each entry's getPageCount() becomes the logical index
		// passed to the next entry.
		List<PdfViewPage> logical = new ArrayList<PdfViewPage>();
		int logIdx = 0;
		for(int i = 0;i < datasource.getPageCount();i++) {
			PdfViewPage lp = new PdfViewPage(datasource.getPage(i), logIdx);
			logical.add(lp);
			logIdx = lp.getPageCount();
		}
		
		return logical;
	}
	
	/**
	 * Provides support for "adjust resize" option for wide-screen devices
	 */
	public final void setSoftInputAdjust(boolean isAdjusted) {
		if(getWindow() != null) {
			// Resize mode needs all three conditions: a crossword, a wide screen and API 21 or
			// higher. It also installs an insets listener. In every other case the window pans,
			// and the keyboard is hidden only when no adjustment was requested.
			if(isAdjusted && isWideScreen() && Build.VERSION.SDK_INT >= 21) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.
						SOFT_INPUT_STATE_ALWAYS_HIDDEN| 
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				
				ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().getRootView(), new InsetsListener(this));
				return;
			}

			getWindow().setSoftInputMode(WindowManager.LayoutParams.
					SOFT_INPUT_STATE_ALWAYS_HIDDEN| WindowManager.LayoutParams.
					SOFT_INPUT_ADJUST_PAN);
				
			if(!isAdjusted) {
				try { hideKeyboard(getWindow().getDecorView()); }
				catch(Exception e) {}
			}
		}
	}
	
	/**
	 * Download pages
	 */
	public final void requestPages(int[] pagePos) {
		// With cloud sync, requesting a page means bookmarking it, with no download. Without a
		// download manager nothing happens. Otherwise a progress message is shown and a new
		// ThumbnailBatch replaces any pending one.
		if (AppConfig.cloudSyncEnabled) {
			for(int i = 0; i < pagePos.length; i++) {
				CloudBookmarkManager.getInstance().setBookmark(getIssueId(), getGroupId(), getReleaseDate(), pagePos[i]);
			}

			return;
		}

        if(downloadManager == null) return;
		showProgressMessage(Strings.pagesLoading);
		pendingLoad = new ThumbnailBatch(this, pagePos);
	}

	/**
	 * Go to a raw page
	 */
	public final boolean goToRawPage(int[] pageIdx, boolean b) {
		// Only pageIdx[0] is used. Custom pages are skipped, and the entry whose raw pages contain
		// the index is selected.
		if(logicalPages == null) return false;

		for(int i = 0;i < logicalPages.size();i++) {
			PdfViewPage lp = logicalPages.get(i);
			if(lp.isCustomPage()) continue;

			int[] rawPages = lp.getRawPageIdx();
			if(rawPages.length == 1) {
				if(rawPages[0] == pageIdx[0]) {
					visiblePhysicalPages = lp.getRawPageIdx();
					visibleLogicalPages = lp.getLogicalPageIdx();
					visibleLogicalPageNumbers = lp.getLogicalPageNo();
					pager.setCurrentItem(i, b);
					return true;
				}
			}

			else if(rawPages.length == 2) {
				if((rawPages[0] == pageIdx[0]) || (rawPages[1] == pageIdx[0])) {
					visiblePhysicalPages = lp.getRawPageIdx();
					visibleLogicalPages = lp.getLogicalPageIdx();
					visibleLogicalPageNumbers = lp.getLogicalPageNo();
					pager.setCurrentItem(i, b);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Build the page list, pairing consecutive portrait pages
	 */
	protected List<PdfViewPage> buildRawPages(PdfDocument datasource) {
		// When isLandscape50Zoom() is true, every page stays single. Otherwise the first page, the
		// last page and landscape pages stay single, and a portrait page pairs with the next page
		// when that page is portrait (pg++ skips it). Example: six portrait pages give
		// [0],[1,2],[3,4],[5]; five give [0],[1,2],[3,4].
		boolean con = isLandscape50Zoom();
		
		List<PdfViewPage> singlePages = new ArrayList<PdfViewPage>();
		int logIndex = 0;
		for(int pg = 0;pg < datasource.getPageCount();pg++) {
			PdfViewPage lp;
			PageView view = datasource.getPage(pg);
			if(con) {
				lp = new PdfViewPage(view, logIndex);
			} else {
				if(view.isLandscape() || (pg == 0) || (pg == datasource.getPageCount()-1)) {
					lp = new PdfViewPage(view, logIndex);
				} else {
					if (pg < datasource.getPageCount() - 1) {
						PageView secondPage = datasource.getPage(pg + 1);
						if (secondPage.isPortrait()) {
							lp = new PdfViewPage(view, secondPage, logIndex);
							singlePages.add(lp);
							logIndex = lp.getPageCount();
							pg++;
							continue;
						} else {
							lp = new PdfViewPage(view, logIndex);
						}
					} else {
						continue;
					}
				}
			}
			
			singlePages.add(lp);
			logIndex = lp.getPageCount();
		}
		
		return singlePages;
	}
	
	/**
	 * Release a set of pages
	 */
	protected final void releasePages(int[] pagePos) {
		// With cloud sync, the pages' bookmarks are cleared. Otherwise every logical revision of
		// each page is removed. Without a download manager the method returns before the UI
		// notification is posted.
		if (AppConfig.cloudSyncEnabled) {
			for(int i = 0; i < pagePos.length; i++) {
				CloudBookmarkManager.getInstance().clearBookmark(getIssueId(), pagePos[i]);
			}
		} else {
			if (downloadManager == null) return;

			for (int pageIndex = 0; pageIndex < pagePos.length; pageIndex++) {
				PageView page = getPageItems()[pagePos[pageIndex]];
				for (int i = 0; i < page.getLogicalPageIndexes().length; i++) {
					downloadManager.removeRevision(page.getLogicalPageIndexes()[i]);
				}
			}
		}

		runOnUiThread(new NotifyPagesRunnable(this));
	}

	public final PdfViewPage getLogicalPage(int pos) {
		// pos must be non-negative; only an index at or beyond the list size, or a missing list,
		// returns null.
		if((logicalPages != null) && (pos < logicalPages.size())) return logicalPages.get(pos);
		else return null;
	}
	
	public final void scheduleScrollTo(int position) {
		// Posts a PageLoadRunnable after 500 ms when the pager exists.
		if(pager != null)
			pager.postDelayed(new PageLoadRunnable(this, 500), 500);
	}

	/**
	 * Called before document load
	 */
	protected void onSetup() {}

	@Override
	public void close() {
		//Cleanup all resources on close
		try {
			// Errors during the release are only printed. The static document and annotations are
			// cleared in every case, so the next onCreate loads the file again instead of reusing
			// it.
			if(document != null) {
				document.release(true);
			}

			downloadManager = null;

			if (AppConfig.cloudSyncEnabled) {
				CloudBookmarkManager.getInstance().setLastReadPage(getIssueId(), getVisiblePhysicalPages()[0]);
				CloudBookmarkManager.getInstance().onReset();
			}
		}catch (Throwable t) {
			t.printStackTrace();
		}

		document = null;
		annotations = null;
		finish();
	}

	/**
	 * Create the page list adapter
	 */
	protected PageListAdapter createOverlay() {
		// Subclasses can override this to supply their own overlay adapter.
		return new PageListAdapter();
	}

	/**
	 * Layout click handlers
	 */

	public void layoutCloseReader(View src) { close(); } 
	public void layoutHideOverlay(View src) { hideOverlay(); }
	public void layoutOverlayBack(View src) { if(overlay != null) overlay.handleBack(); }
	public void layoutShowOverlay(View src) { showOverlay(); }

	protected void onLayoutChanged() {}

	protected void onPagesLoaded() {}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// The overlay gets the first chance to consume an activity result.
		if(overlay != null)
			if(overlay.onActivityResult(requestCode, resultCode)) return;

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// Back is handled in this order: an open overlay handles it, then the current page may
		// consume it, and otherwise the reader closes.
		if(hasOverlay && isOverlayShown() && (overlay != null)) {
			if(overlay != null) overlay.handleBack();
			return;
		}

		if((pagerAdapter != null) && (pagerAdapter.currentPage != null)) {
			if(pagerAdapter.currentPage.handleBackPressed()) return;
		}
		
		close();
	}
	
    @Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Published before loading so the static getInstance() returns this activity.
		instance = this;
		
		//Check whether a new load is required
		if(document != null) {
			// A held document is reused only for the same path; otherwise it is released and the
			// statics are cleared so a new load starts.
			if(!document.getPath().equals(getFilePath())) {
				try {
					document.release(true);
					downloadManager = null;
					if (AppConfig.cloudSyncEnabled) CloudBookmarkManager.getInstance().onReset();
				}catch (Throwable t) {
					t.printStackTrace();
				}

				document = null;
				annotations = null;
			}
		}

		initialized = false;
		pendingState = null;
		onSetup();
		
		maxPageGap = (int)getResources().getDimensionPixelSize(Dimens.maxPageGap);
		minPageGap = (int)getResources().getDimensionPixelSize(Dimens.minPageGap);;
		pageGapLarge = (int)getResources().getDimensionPixelSize(Dimens.pageGapLarge);;
		
		toolbarHeight = (int)getResources().getDimensionPixelSize(Dimens.toolbarHeight);
		toolbarHeightLarge = (int)getResources().getDimensionPixelSize(Dimens.toolbarHeightLarge);
		toolbarShadowHeight = (int)getResources().getDimensionPixelSize(Dimens.toolbarShadowHeight);

		screenColumns = getResources().getInteger(ResourceIds.screenColumns);
		// Scales the gaps with integer math. Example: minPageGap 8, pageGapLarge 16 and
		// screenColumns 12 give pageGapLarge 24, minPageGap 12 and maxPageGap 24.
		if(screenColumns > minPageGap) {
			pageGapLarge = (pageGapLarge * screenColumns / minPageGap);
			minPageGap = screenColumns;
			maxPageGap = minPageGap << 1;
		}
		
		// Same scaling for the toolbar. Example: height 10, shadow 4 and value 20 give shadow 8,
		// height 20 and large height 40.
		if(screenColumns > toolbarHeight) {
			toolbarShadowHeight = (toolbarShadowHeight * screenColumns / toolbarHeight);
			toolbarHeight = screenColumns;
			toolbarHeightLarge = toolbarHeight << 1;
		}

		// Whether overlays are used comes from a boolean resource; when false, the show, hide and
		// back handling of the overlay are skipped.
		hasOverlay = getResources().getBoolean(PrimaryIds.firstId);
		
		//Set layout & acquire some references
		setContentView(Layouts.pdfReader);
		pager = (ViewPager)findViewById(Ids.pager);
		pager.setSaveEnabled(false);

		// Closes the activity when the layout has no pager view.
		if(pager == null) {
			finish();
			return;
		}

		//Save orientation
		portrait = (getResources().getConfiguration().orientation
		                       == Configuration.ORIENTATION_PORTRAIT);
		
		//Load progress bar
		progressOverlay = new ProgressHolder(this, Ids.progressBar, Ids.progressLabel);
		// The progress bar is hidden when pages are not fetched from a remote source.
		if(!hasRemoteSource()) progressOverlay.hide();
		
		//Set keyboard methods
		if(getWindow() != null)
			getWindow().setSoftInputMode(WindowManager.LayoutParams.
					SOFT_INPUT_STATE_ALWAYS_HIDDEN| WindowManager.LayoutParams.
					SOFT_INPUT_ADJUST_PAN);

		onBeforeLoad(savedInstanceState);
		
		// A reused document finishes setup at once; otherwise the load task starts, and if it
		// cannot start the activity finishes.
		if(document != null) {
			finishSetup(true, savedInstanceState);
		} else {
			if(!startLoadTask()) {
				finish();
				return;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cleanup runs only when loadTask is null. The whole process exits when no document is
		// open and saveSelectedPage() returns false; with a document open, the selection is
		// cleared instead.
		if(loadTask == null) {
			instance = null;

			//Release whole document
			try {
				if(document == null && !InteractiveObjectManager.getInstance().saveSelectedPage()) {
					System.exit(0);

				} else if (document != null) {
					InteractiveObjectManager.getInstance().setSelection(null, 0);
				}
			}catch (Throwable t) {}
		}

		try {
			// Frees the current gallery's bitmaps; errors are ignored.
			GalleryRect cg = GalleryRect.getCurrent();
			if(cg != null) cg.recycleBitmaps();
		}catch (Throwable t) {}
	}
		
	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		// Before setup finishes, the state is kept so that finishSetup can replay it once
		// navigation works.
		if(!initialized) {
			pendingState = outState;
			return;
		}
		
		// Keys must match the ones written in onSaveInstanceState.
		int[] logicalIdx = outState.getIntArray("logicalPageIdx");
		if(logicalIdx != null) goToLogicalPage(logicalIdx, false);
		
		if(outState.getBoolean("isOverlayShown", false)) showOverlay();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registers for bookmark updates on every resume; onEvent ignores events while the
		// activity is not resumed.
		EventBus.register("evBookmarksUpdated", this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putIntArray("logicalPageIdx", getVisibleLogicalPages());
		outState.putBoolean("isOverlayShown", isOverlayShown());

		if(pagerAdapter != null) outState.putInt("viewPageIdx", pagerAdapter.currentPosition);
	}
	
    @Override
	protected void onStart() {
		super.onStart();
		// For remote sources, registers the page listener and asks the service to open the file;
		// onStop unregisters the receiver.
		if(hasRemoteSource()) {
			ppdReceiver = PdfPPDService.registerPageListener(this, getFile(), this);
			PdfPPDService.startOpening(this, getFile(), getAkamaiUrlTemplate(), getUrlTemplate(), 
					isSecureDownload(), true);
		}
		
		if(progressOverlay != null)
			progressOverlay.updateVisibility(isOverlayShown());
		
	}
    
    //Download broadcast listener
  	private PdfPPDService.PPDBroadcastReceiver ppdReceiver;

  	@Override
  	protected void onStop() {
  		// Any error, including one from super.onStop, is swallowed.
  		try {
  			super.onStop();
  			if(ppdReceiver != null) {
  				unregisterReceiver(ppdReceiver);
  				ppdReceiver = null;
  			}
  		}catch (Throwable t) {}
  	}
  	
  	public final boolean isPortrait() {
  		return portrait;
  	}

	public final int getPageCount() {
		// Requires finishSetup to have built the page list; before that, the list is null.
		return logicalPages.size();
	}

	public final PdfViewPage getCurrentPage() {
		// Returns null before setup or when the adapter position falls outside the page list.
		if(pagerAdapter != null && 	(pagerAdapter.currentPosition >= 0) &&
				pagerAdapter.currentPosition < logicalPages.size()) return logicalPages.get(pagerAdapter.currentPosition);
		else return null;
	}

	public final int getMinPageGap() {
		return minPageGap;
	}

	public final int getMaxPageGap() {
		return maxPageGap;
	}
}
