/*
 * Re-exports R.layout ids of the app module. searchFragment, searchInfoDialog and
 * topicListFragment are camelCase names for search_fragment, search_info_dialog and
 * topic_list_fragment; every other field keeps its resource name.
 */
package com.obnomex.resource;

import de.wr.epaper.android.R;

/**
 * Layouts of the message dialog, the browser, SSO, page and topic monitor screens.
 */
public final class layout {
    public static final int activity_sso_webview = R.layout.activity_sso_webview;
    public static final int inapp_browser = R.layout.inapp_browser;
    public static final int inapp_message_dialog_alternate = R.layout.inapp_message_dialog_alternate;
    public static final int page_fragment = R.layout.page_fragment;
    public static final int searchFragment = R.layout.search_fragment;
    public static final int searchInfoDialog = R.layout.search_info_dialog;
    public static final int storage_chooser = R.layout.storage_chooser;
    public static final int topicListFragment = R.layout.topic_list_fragment;

    private layout() {
    }
}
