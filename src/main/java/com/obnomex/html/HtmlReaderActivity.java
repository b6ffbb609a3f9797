/*
 * Base screen of the HTML reader: it takes an issue's settings from the launching intent, finds
 * the matching document in the app state, and closes when none is found or the layout has no
 * pager. It then creates the subclass's content loader once and runs it through ContentLoadTask,
 * whose result returns in trackOpen to render the first visible pages and record the open once.
 * Page changes ask the PPD service to render the current and next page, and while started a PPD
 * receiver is registered if either PPD URL template is present.
 */
package com.obnomex.html;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.base.App;
import com.obnomex.base.AppConfig;
import com.obnomex.base.GlobalAppMonitor;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.account.ProductGroup;
import com.obnomex.p4p.tracking.AnalyticsTracker;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.compat.P4PPdfReaderBaseActivityBase;
import com.obnomex.pdf.PageStateListener;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pdf.PdfPPDService.PPDBroadcastReceiver;
import com.obnomex.resource.Ids;
import com.obnomex.resource.Layouts;
import com.obnomex.uilib.RatingManager;

import java.io.File;
import java.util.Date;
import java.util.Stack;

public abstract class HtmlReaderActivity extends P4PPdfReaderBaseActivityBase implements ViewPager.OnPageChangeListener, PageStateListener {

    protected PdfDocument issue;
    protected String title;
    private InputMethodManager inputMethodManager;
    protected int groupId;
    protected ProductGroup group;
    protected long releaseDateMillis;
    protected Date releaseDate;
    protected int issueId;
    protected String indexFilePath;
    protected File indexFile;
    protected ContentLoader contentLoader;
    protected ViewPager pager;
    //PPD
    protected PPDBroadcastReceiver ppdReceiver;
    /**
     * Null unless the intent carries them; onStart treats either being set as enabling PPD.
     */
    protected String ppdUrl = null, ppdAkamaiUrl = null;
    protected boolean ppdSecureDownload = false;
    protected CloudBookmark cloudBookmark;
    /**
     * -1 stays when the intent has no preview limit; the builder's withoutPreview stores 0.
     */
    private int previewMaxPages = -1;
    private AlertDialog errorDialog = null;
    /**
     * Back presses pop from here before the reader closes.
     */
    protected Stack<Object> backStack = new Stack<>();

    /**
     * Keeps the open from being tracked twice for the same activity instance.
     */
    protected boolean trackedOpen = false;

    /**
     * The pager's adapter must implement PageHolder; any other adapter makes this cast throw.
     */
    private PageHolder getPageHolder() {
        return (PageHolder) pager.getAdapter();
    }

    @Override
    public final void onPageSelected(final int position) {
        // The position argument is not used; the page comes from the adapter and rendering covers
        // it and the following page, e.g. page 4 asks for pages 4 and 5.
        final PageHolder pageHolder = getPageHolder();
        if (pageHolder != null) {
            final int page = pageHolder.getCurrentPage();
            PdfPPDService.startRendering(this, indexFile, ppdAkamaiUrl, ppdUrl, ppdSecureDownload,
                    new int[]{page, page + 1});
        }
    }

    protected final void trackOpen(final boolean success) {
        // Only a successful load triggers the first render, through the same path as a page
        // change.
        if (success) {
            try {
                onPageSelected(0);
            } catch (final Throwable ign) {
            }
        }
        try {
            // Tracking runs even after a failed load, but only on the first call.
            if (!trackedOpen) {
                App.getInstance();
                AnalyticsTracker
                        .trackOpenIssue(issueId, groupId, 0, "html");
                trackedOpen = true;
            }
        } catch (final Throwable ign) {
        }
    }

    @Override
    public void finish() {
        if (contentLoader != null) {
            contentLoader = null;
        }
        super.finish();
    }

    /**
     * Works only after onCreate has fetched the input method manager.
     */
    public void hideKeyboard(final View root) {
        inputMethodManager.hideSoftInputFromWindow(root.getApplicationWindowToken(), 0);
    }

    /**
     * Called once from onCreate; the returned loader then runs on a background thread.
     */
    protected abstract ContentLoader createContentLoader();

    public void layoutCloseReader(final View button) {
        finish();
    }

    public void layoutOverlayBack(final View button) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        // With two entries, two presses pop them and a third closes the reader.
        if (backStack != null && !backStack.isEmpty()) {
            handled = true;
            backStack.pop();
        }
        if (!handled) {
            finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        title = this.getIntent().getStringExtra(HtmlReader.HTML_TITLE);
        if (title == null) {
            title = "";
        }
        // A missing group id, release date or issue id each defaults to -1.
        groupId = this.getIntent().getIntExtra(HtmlReader.HTML_GROUP_ID, -1);
        releaseDateMillis = this.getIntent().getLongExtra(HtmlReader.HTML_RELEASE_DATE, -1);
        issueId = this.getIntent().getIntExtra(HtmlReader.HTML_ISSUE_ID, -1);
        indexFilePath = this.getIntent().getStringExtra(HtmlReader.HTML_INDEX_FILE_PATH);
        indexFile = new File(indexFilePath);
        //PPD
        ppdUrl = this.getIntent().getStringExtra("ppdUrlTemplate");
        ppdAkamaiUrl = this.getIntent().getStringExtra("ppdAkamaiUrlTemplate");
        ppdSecureDownload = this.getIntent().getBooleanExtra("ppdSecureDownload", false);
        releaseDate = new Date(releaseDateMillis);
        this.previewMaxPages = this.getIntent().getIntExtra(HtmlReader.HTML_PREVIEW_MAX_PAGES,
                previewMaxPages);
        // The cloud bookmark is read only when the app enables cloud bookmarks; otherwise it stays
        // null.
        if (AppConfig.cloudBookmarksEnabled) {
            final String cbm = this.getIntent().getStringExtra(HtmlReader.HTML_CLOUD_BOOKMARK_JSON);
            cloudBookmark =
                    CloudBookmarkManager.getBookmarkStore()
                            .fromJsonString(cbm);
        }
        // Lookup order: document by id in its group, then by release date in that group, then the
        // archive store by id; the archive is tried only when the app state and its bundle exist.
        if (App.getInstance() != null && App.getInstance().getAppState() != null
                && App.getInstance().getAppState().getBundle() != null) {
            group = App.getInstance().getAppState().getBundle().getGroupById(groupId);
            if (group != null) {
                issue = group.findDocumentById(issueId);
                if (issue == null) {
                    issue = group.findDocumentByDate(releaseDate);
                }
            }
            if (this.issue == null && App.getInstance().getArchStore() != null) {
                this.issue = App.getInstance().getArchStore().getIssue(issueId);
            }
        }
        // Closes before setting a layout or starting a load.
        if (this.issue == null) {
            finish();
            return;
        }
        this.setContentView(Layouts.htmlReader);
        pager = (ViewPager) findViewById(Ids.viewPager);
        if (pager == null) {
            finish();
            return;
        }
        // With saving off, the pager does not restore its own page after recreation.
        pager.setSaveEnabled(false);
        pager.addOnPageChangeListener(this);
        // Guarded so the loader and its background load start only once per instance.
        if (contentLoader == null) {
            contentLoader = createContentLoader();
            new ContentLoadTask(this).execute(new Void[]{null});
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (backStack != null) {
            for (int i = 0; i < backStack.size(); i++) {
                try {
                    backStack.get(i);
                } catch (final Throwable ign) {
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (RatingManager.getInstance() != null) {
            RatingManager.getInstance().onApplicationPause2();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (RatingManager.getInstance() != null) {
            RatingManager.getInstance().onApplicationResume2(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GlobalAppMonitor.sendStartBroadcast(this);
        // Either template alone turns PPD on.
        final boolean ppdEnabled = (ppdUrl != null || ppdAkamaiUrl != null);

        if (ppdEnabled) {
            // Registered here and removed in onStop, so each start/stop pair holds one receiver.
            ppdReceiver = PdfPPDService.registerPageListener(this, indexFile, this);
            PdfPPDService.startOpening(this, indexFile, ppdAkamaiUrl, ppdUrl, ppdSecureDownload, true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlobalAppMonitor.sendStopBroadcast(this);
        // Nulling the field lets the next onStart register afresh and prevents a second
        // unregister.
        if (ppdReceiver != null) {
            this.unregisterReceiver(ppdReceiver);

            ppdReceiver = null;
        }
    }

    public void showKeyboard(final View root) {
        inputMethodManager.showSoftInput(root, 0);
    }
}
