/*
 * Reads the page list from content.xml under indexFile, then fills a ViewPager with one WebView
 * per page file. The ContentLoader does the parsing and hands the list to show through
 * runOnUiThread. show creates the PagesAdapter, which also listens for page changes. It stores the
 * last read page and reloads live pages when onPagesUpdated reports their files as rendered.
 * Updates that arrive before show has run are dropped, because adapter is still null. Pages
 * created later simply load their file as it is at that moment.
 */
package com.obnomex.html;

import android.net.Uri;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.PagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The app's HTML reader: the pages of the unpacked issue's content.xml (each page's HTML file, as
 * HtmlPpdPagesMap reads them), one WebView each, from the start page the intent names.
 */
public class HtmlPagesActivity extends HtmlReaderActivity {

    private PagesAdapter adapter;

    @Override
    protected ContentLoader createContentLoader() {
        return new ContentLoader() {
            @Override
            public boolean load() {
                final List<File> pages = new ArrayList<>();
                try {
                    // Each page element's path attribute is resolved against indexFile; any parse
                    // or I/O failure makes load return false, and then no adapter is set.
                    final NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new File(indexFile, "content.xml")).getElementsByTagName("page");
                    for (int i = 0; i < list.getLength(); i++) {
                        pages.add(new File(indexFile, ((Element) list.item(i)).getAttribute("path")));
                    }
                } catch (final Exception e) {
                    return false;
                }
                // A max of 0, or an absent extra, means no limit. With 12 pages and a max of 3,
                // only pages 0 to 2 are shown, as a subList view of the parsed list.
                final int maxPages = getIntent().getIntExtra(HtmlReader.HTML_PREVIEW_MAX_PAGES, 0);
                runOnUiThread(() -> show(maxPages > 0 && pages.size() > maxPages ? pages.subList(0, maxPages) : pages));
                return true;
            }
        };
    }

    private void show(final List<File> pages) {
        adapter = new PagesAdapter(pages);
        pager.setAdapter(adapter);
        // The listener is added before setCurrentItem, so a jump to a start page other than the
        // current item is also saved through onPageSelected.
        pager.addOnPageChangeListener(adapter);
        // The start page is the intent's index if given, otherwise the cloud bookmark's page,
        // otherwise 0; false jumps there without animation.
        pager.setCurrentItem(getIntent().getIntExtra(HtmlReader.HTML_START_PAGE_IDX,
                cloudBookmark != null ? cloudBookmark.getPageIndex() : 0), false);
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public void onPagesUpdated(final int numberOfPages, final boolean[] rendered) {
        if (adapter != null) {
            adapter.onPagesUpdated(numberOfPages, rendered);
        }
    }

    /**
     * A WebView for each page file.
     */
    private final class PagesAdapter extends PagerAdapter implements PageHolder {

        private final List<File> pages;
        /**
         * views holds only the pages the pager currently keeps alive, keyed by position;
         * destroyItem removes and destroys them.
         */
        private final SparseArray<WebView> views = new SparseArray<>();

        PagesAdapter(final List<File> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // The page object handed to the pager is the WebView itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final WebView view = new WebView(HtmlPagesActivity.this);
            view.loadUrl(Uri.fromFile(pages.get(position)).toString());
            container.addView(view);
            views.put(position, view);
            return view;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
            views.remove(position);
            ((WebView) object).destroy();
        }

        @Override
        public int getCurrentPage() {
            return pager.getCurrentItem();
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        }

        /**
         * The page read is stored under the issue id.
         */
        @Override
        public void onPageSelected(final int position) {
            HtmlReader.saveLastReadPage(issueId, position);
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
        }

        /**
         * Pages whose files arrived (page by page) load them again.
         */
        @Override
        public void onPagesUpdated(final int numberOfPages, final boolean[] rendered) {
            for (int i = 0; i < views.size(); i++) {
                // The length check keeps positions past the end of rendered from being read. With
                // rendered.length 5 and live pages at 4, 5 and 6, only page 4 can reload, and only
                // if it is flagged.
                if (views.keyAt(i) < rendered.length && rendered[views.keyAt(i)]) {
                    views.valueAt(i).reload();
                }
            }
        }
    }
}
