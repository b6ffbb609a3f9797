/*
 * Fills one row of the search result list in three modes: a scanning placeholder, a count line, or
 * a bound result snippet. Every mode hides both thumbnail views, so rows show text only.
 */
package com.obnomex.munchenmerkur;

import android.view.View;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.search.ResultViewHolder;
import com.obnomex.pdf.engine.search.SearchResult;

import de.wr.epaper.android.R;

final class PdfSearchHitViewHolder extends ResultViewHolder
{
    final PdfSearchResultsAdapter owner;

    public PdfSearchHitViewHolder(PdfSearchResultsAdapter owner, View view)
    {
        super(owner, view);
        this.owner = owner;
    }

    @Override
    public final void showLoading()
    {
        // Any Throwable here is swallowed, so a failed lookup leaves the row in whatever state it
        // reached.
        try
        {
            thumbView.setVisibility(View.GONE);
            altThumbView.setVisibility(View.GONE);

            titleView.setVisibility(View.VISIBLE);
            pageView.setVisibility(View.VISIBLE);
            titleView.setText(R.string.pdf_text_search_item_scanning);
            String pagesStr = PdfReaderActivity.getInstance().getOverlay().formatTitle(owner.pageNumbers);

            pageView.setText(pagesStr);
        }
        catch(Throwable t)
        {
        }
    }

    @Override
    public final void showCount(int count)
    {
        try
        {
            thumbView.setVisibility(View.GONE);
            altThumbView.setVisibility(View.GONE);

            titleView.setVisibility(View.GONE);
            pageView.setVisibility(View.VISIBLE);
            
            // searchHint from the owning adapter serves as a format string with count as its
            // argument.
            pageView.setText(String.format(owner.searchHint, count));
        }
        catch(Throwable t)
        {
        }
    }

    @Override
    public final void bind(SearchResult result)
    {
        this.result = result;
        // Example: "Hallo , Welt !" becomes "Hallo, Welt!".
        String text = result.getSnippet().replaceAll("\\s+([.,!?;:])", "$1");// removing whitespaces before punctuation

        // removing whitespaces after an opening quote or parenthesis
        text = text.replaceAll("([„(])\\s+", "$1");
        // After both passes, "„ Text ( rot )" becomes "„Text (rot )"; space before a closing
        // parenthesis stays because it is not in the punctuation set.
        pageView.setText(text);

        thumbView.setVisibility(View.GONE);
        altThumbView.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
    }
}
