/*
 * Connects the search engine's callbacks to the reader's header views. Each callback runs the base
 * handling, then posts a task to the UI thread: ShowSearchHitsTask after every searched page,
 * HideSearchProgressTask when the search is done. The methods are synchronized on the adapter, so
 * callbacks and item clicks do not overlap.
 */
package com.obnomex.munchenmerkur;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obnomex.pdf.engine.search.ResultViewHolder;
import com.obnomex.pdf.engine.search.SearchProvider;
import com.obnomex.pdf.engine.search.SearchResult;
import com.obnomex.pdf.engine.search.SearchResultsAdapter;
import com.obnomex.pdf.engine.search.SearchJob;

import de.wr.epaper.android.R;

import java.util.List;

final class PdfSearchResultsAdapter extends SearchResultsAdapter
{
    final PdfActivity activity;

    protected TextView hitCountText;
    protected View progressBar;

    public PdfSearchResultsAdapter(PdfActivity activity, SearchProvider search)
    {
        super(search);

        this.activity = activity;

        // Both views are looked up in the activity, so it must already show a layout with these
        // ids when the adapter is built.
        hitCountText = (TextView)activity.findViewById(R.id.pdfSearchHitCountText);
        progressBar = activity.findViewById(R.id.pdfSearchLoadingProgressBar);
    }

    @Override
    protected final ResultViewHolder createHolder(View resultView)
    {
        return new PdfSearchHitViewHolder(this, resultView);
    }

    @Override
    public final synchronized void onSearchFinished(final SearchJob runner, final List<SearchResult> results)
    {
        super.onSearchFinished(runner, results);
        activity.runOnUiThread(new HideSearchProgressTask(this, results.size()));
    }

    @Override
    public final synchronized void onPageResults(final SearchJob runner, final List<SearchResult> resultsSoFar,
            final List<SearchResult> currentPageResults)
    {
        super.onPageResults(runner, resultsSoFar, currentPageResults);
        // The header gets the hit count of the page just searched, not the size of resultsSoFar.
        activity.runOnUiThread(new ShowSearchHitsTask(this, currentPageResults.size()));
    }

    @Override
    public final synchronized void onItemClick(AdapterView<?> parent, View view, int pos, long id)
    {
        super.onItemClick(parent, view, pos, id);
    }

}
