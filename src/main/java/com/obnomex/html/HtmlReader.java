/*
 * Holds the reader's process-wide setup and the intent-extra keys shared by the builder and the
 * activity. initialize must run before open, which otherwise throws; open hands the stored
 * activity class to a new HtmlReaderIntentBuilder. Last-read pages live in one shared-preferences
 * file keyed by the issue id as a string, written by saveLastReadPage and read back by
 * getLastReadPage.
 */
package com.obnomex.html;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.base.App;

import java.io.File;

public final class HtmlReader {

    public final static String HTML_INDEX_FILE_PATH = "HTML_INDEX_FILE_PATH";
    public final static String HTML_BOOKMARKS_PREFFIX = "HTML_BOOKMARKS_PREFFIX";
    public final static String HTML_CLOUD_BOOKMARK_JSON = "HTML_CLOUD_BOOKMARK_JSON";
    public final static String HTML_ISSUE_ID = "HTML_ISSUE_ID";
    public final static String HTML_GROUP_ID = "HTML_GROUP_ID";
    public final static String HTML_RELEASE_DATE = "HTML_RELEASE_DATE";
    public final static String HTML_START_PAGE_IDX = "HTML_START_PAGE_IDX";
    public final static String HTML_TITLE = "HTML_TITLE";
    public final static String HTML_PREVIEW_MAX_PAGES = "HTML_PREVIEW_MAX_PAGES";
    /**
     * Set by initialize; a second call replaces it.
     */
    protected static HtmlReader instance;
    protected Class<? extends HtmlReaderActivity> activityClass;

    public static int getLastReadPage(final int issueId, final int groupId) {
        final SharedPreferences sp = App.getInstance()
                .getSharedPreferences("htmlReaderLastReadPagePrefs", Context.MODE_MULTI_PROCESS);
        // An issue never saved gives page 0; issue 17, for example, is read from key "17".
        return sp.getInt(Integer.toString(issueId), 0);
    }

    /**
     * Sets up the reader with the activity that open starts; the app's setup calls it.
     */
    public static void initialize(final Class<? extends HtmlReaderActivity> activityClass) {
        instance = new HtmlReader();
        instance.activityClass = activityClass;
    }

    /**
     * Stores the page read under the issue id, where getLastReadPage finds it.
     */
    public static void saveLastReadPage(final int issueId, final int page) {
        App.getInstance().getSharedPreferences("htmlReaderLastReadPagePrefs", Context.MODE_MULTI_PROCESS)
                .edit().putInt(Integer.toString(issueId), page).commit();
    }

    public static HtmlReader getInstance() {
        return instance;
    }

    /**
     * Open issue in HTML Reader
     */
    public static HtmlReaderIntentBuilder open(final Context context, final File htmlIndexFile) {
        // Guards against use before initialize, since the builder needs activityClass.
        if (instance == null) {
            throw new IllegalStateException("HtmlReader not initialized!");
        }
        return new HtmlReaderIntentBuilder(instance, context, htmlIndexFile);
    }
}
