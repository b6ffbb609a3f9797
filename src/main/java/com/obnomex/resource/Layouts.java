/*
 * Re-exports layout ids from the app's R class. Some names match the resource names exactly and
 * others are camel case; for example, htmlReader stands for html_reader and pdfIndex for
 * pdf_index.
 */
package com.obnomex.resource;

import de.wr.epaper.android.R;

/**
 * Layouts of the reader screens.
 */
public final class Layouts {
    public static final int article_indicator_item = R.layout.article_indicator_item;
    public static final int htmlReader = R.layout.html_reader;
    public static final int pageListItem = R.layout.page_list_item;
    public static final int pdfIndex = R.layout.pdf_index;
    public static final int pdfReader = R.layout.pdf_reader;
    public static final int pdf_article_view = R.layout.pdf_article_view;
    public static final int pdf_html5_view = R.layout.pdf_html5_view;
    public static final int storage_move_progress = R.layout.storage_move_progress;
    public static final int thumbnailItem = R.layout.thumbnail_item;

    private Layouts() {
    }
}
