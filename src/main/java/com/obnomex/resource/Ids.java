/*
 * Gives reader code fixed names for view ids of the app's R class, so lookups such as findViewById
 * go through this class. The names mostly mirror the resource names, but not always: article_pager
 * maps to pdfArticleViewPager. The values are plain ints and only identify a view inside the
 * layout that declares it.
 */
package com.obnomex.resource;

import de.wr.epaper.android.R;

/**
 * View ids of the reader, index, article and HTML5 screens and of the issue grid.
 */
public final class Ids {
    public static final int article_indicator = R.id.article_indicator;
    /** The article pager is the FixedViewPager of the article view. */
    public static final int article_pager = R.id.pdfArticleViewPager;
    public static final int article_title = R.id.article_title;
    public static final int badge = R.id.badge;
    public static final int bookmarkButton = R.id.bookmarkButton;
    public static final int bookmarkRow = R.id.bookmarkRow;
    public static final int container = R.id.container;
    /**
     * Each action id and its row id, such as deleteAction and deleteRow, are separate ids and name
     * different views.
     */
    public static final int deleteAction = R.id.deleteAction;
    public static final int deleteRow = R.id.deleteRow;
    public static final int documentTitle = R.id.documentTitle;
    public static final int downloadIcon = R.id.downloadIcon;
    public static final int exportAction = R.id.exportAction;
    public static final int exportRow = R.id.exportRow;
    public static final int html5_progress = R.id.html5_progress;
    public static final int html5_web_view = R.id.html5_web_view;
    public static final int indexGrid = R.id.indexGrid;
    public static final int indexItemBackground = R.id.indexItemBackground;
    public static final int indexItemSelectedMark = R.id.indexItemSelectedMark;
    public static final int indexItemThumbnail = R.id.indexItemThumbnail;
    public static final int indexItemTitle = R.id.indexItemTitle;
    public static final int moreButton = R.id.moreButton;
    public static final int nextButton = R.id.nextButton;
    public static final int overlay = R.id.overlay;
    public static final int pageItemBackground = R.id.pageItemBackground;
    public static final int pageItemCheckMark = R.id.pageItemCheckMark;
    public static final int pageItemImage = R.id.pageItemImage;
    public static final int pageItemThumb = R.id.pageItemThumb;
    public static final int pageItemTitle = R.id.pageItemTitle;
    public static final int pageSearchButton = R.id.pageSearchButton;
    public static final int pageStrip = R.id.pageStrip;
    /**
     * pager and viewPager are distinct ids, so code must use the one declared by the layout it
     * inflated.
     */
    public static final int pager = R.id.pager;
    public static final int previewBanner = R.id.previewBanner;
    public static final int previousButton = R.id.previousButton;
    public static final int progressBar = R.id.progressBar;
    public static final int progressLabel = R.id.progressLabel;
    /**
     * progressText and progressLabel are also separate ids despite the similar names.
     */
    public static final int progressText = R.id.progressText;
    /**
     * progress_bar and progressBar are two different ids; which one exists depends on the layout
     * in use.
     */
    public static final int progress_bar = R.id.progress_bar;
    public static final int progress_detail = R.id.progress_detail;
    public static final int progress_title = R.id.progress_title;
    public static final int pushButton = R.id.pushButton;
    public static final int readerControls = R.id.readerControls;
    public static final int readyIcon = R.id.readyIcon;
    public static final int searchButton = R.id.searchButton;
    public static final int searchInput = R.id.searchInput;
    public static final int searchPanel = R.id.searchPanel;
    public static final int searchResults = R.id.searchResults;
    public static final int settingsButton = R.id.settingsButton;
    public static final int shareAction = R.id.shareAction;
    public static final int shareRow = R.id.shareRow;
    public static final int thumbnail = R.id.thumbnail;
    public static final int titleText = R.id.titleText;
    public static final int viewPager = R.id.viewPager;

    private Ids() {
    }
}
