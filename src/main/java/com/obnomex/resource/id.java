/*
 * Re-exports R.id view ids of the app module under their own names, so code outside that package
 * can look up views with findViewById through these fields. Each field is only an int id; which
 * layout contains the view is decided by the layouts, not here.
 */
package com.obnomex.resource;

import de.wr.epaper.android.R;

/**
 * View ids of the message dialog, the browser, SSO, page and topic monitor screens.
 */
public final class id {
    public static final int addButton = R.id.addButton;
    public static final int addTopicInfo = R.id.addTopicInfo;
    public static final int appBarLayout = R.id.appBarLayout;
    public static final int browser_progress = R.id.browser_progress;
    public static final int browser_title = R.id.browser_title;
    public static final int browser_webview = R.id.browser_webview;
    public static final int clearButton = R.id.clearButton;
    public static final int closeButton = R.id.closeButton;
    public static final int dialogContainer = R.id.dialogContainer;
    public static final int dismiss_button = R.id.dismiss_button;
    /**
     * emptyView and empty_view are two distinct ids, not aliases, and progress and
     * browser_progress differ as well; a view declared with one id is not found by a lookup with
     * the other.
     */
    public static final int emptyView = R.id.emptyView;
    public static final int empty_view = R.id.empty_view;
    public static final int expandSwitch = R.id.expandSwitch;
    /**
     * The first, second and third radio and webview ids come as three matched pairs, one per page.
     */
    public static final int first_page_radio = R.id.first_page_radio;
    public static final int first_page_webview = R.id.first_page_webview;
    public static final int folderList = R.id.folderList;
    public static final int footer = R.id.footer;
    public static final int navigation_bar = R.id.navigation_bar;
    public static final int next_button = R.id.next_button;
    public static final int noTopicsInfo = R.id.noTopicsInfo;
    public static final int page_indicator = R.id.page_indicator;
    public static final int pdf_view = R.id.pdf_view;
    public static final int phraseSwitch = R.id.phraseSwitch;
    public static final int previous_button = R.id.previous_button;
    public static final int progress = R.id.progress;
    public static final int resultsHeader = R.id.resultsHeader;
    public static final int resultsList = R.id.resultsList;
    public static final int searchButton = R.id.searchButton;
    public static final int searchInput = R.id.searchInput;
    public static final int second_page_radio = R.id.second_page_radio;
    public static final int second_page_webview = R.id.second_page_webview;
    public static final int sso_title = R.id.sso_title;
    public static final int sso_webview = R.id.sso_webview;
    public static final int switchContainer = R.id.switchContainer;
    public static final int text_content = R.id.text_content;
    public static final int third_page_radio = R.id.third_page_radio;
    public static final int third_page_webview = R.id.third_page_webview;
    public static final int topicsActions = R.id.topicsActions;
    public static final int topicsTitle = R.id.topicsTitle;
    public static final int volume_group = R.id.volume_group;

    /**
     * The private constructor keeps this holder of constants from being instantiated.
     */
    private id() {
    }
}
