/*
 * Collects reader launch settings as extras on one Intent aimed at the activity class given to
 * HtmlReader.initialize, then starts it or hands it out. Each setter returns the same builder so
 * calls chain, and a later call overwrites an extra set earlier.
 */
package com.obnomex.html;

import android.content.Context;
import android.content.Intent;

import com.obnomex.p4p.account.PdfDocument;

import java.io.File;

public final class HtmlReaderIntentBuilder {

    Context context;
    Intent intent;
    PdfDocument bookmarks;

    protected HtmlReaderIntentBuilder(
            final HtmlReader reader, final Context context, final File htmlIndexFile) {
        this.context = context;
        // Only the index file path is set up front; the activity reads it in onCreate.
        intent = new Intent(context, reader.activityClass);
        intent.putExtra(HtmlReader.HTML_INDEX_FILE_PATH, htmlIndexFile.getAbsolutePath());
    }

    /**
     * Set start page index
     *
     * @param pageIndex Page index with offset = 0
     */
    public final HtmlReaderIntentBuilder setStartPage(final int pageIndex) {
        intent.putExtra(HtmlReader.HTML_START_PAGE_IDX, pageIndex);
        return this;
    }

    public final HtmlReaderIntentBuilder setBookmarks(final PdfDocument issue) {
        this.bookmarks = issue;
        return this;
    }

    /**
     * Set prefix for bookmark keys.
     */
    public final HtmlReaderIntentBuilder setBookmarksPrefix(final String prefix) {
        if (prefix == null) {
            intent.removeExtra(HtmlReader.HTML_BOOKMARKS_PREFFIX);
        }
        intent.putExtra(HtmlReader.HTML_BOOKMARKS_PREFFIX, prefix);
        return this;
    }

    /**
     * Launch html reader with provided parameters. Calls context.startActivity() internally.
     *
     * @return True if the activity has been started
     */
    public final boolean start() {
        try {
            context.startActivity(intent);
            return true;
        } catch (final Throwable t) {
            return false;
        }
    }

    /**
     * The activity then receives a preview limit of 0 rather than its default of -1.
     */
    public final HtmlReaderIntentBuilder withoutPreview() {
        intent.putExtra(HtmlReader.HTML_PREVIEW_MAX_PAGES, 0);
        return this;
    }

    public final HtmlReaderIntentBuilder setPreviewMaxPages(final int limit) {
        intent.putExtra(HtmlReader.HTML_PREVIEW_MAX_PAGES, limit);
        return this;
    }

    /**
     * Returns the {@link Intent} representing the reader.
     */
    public final Intent getIntent() {
        return intent;
    }
}
