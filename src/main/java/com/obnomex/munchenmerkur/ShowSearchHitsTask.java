/*
 * Runs on the UI thread after each searched page, showing that page's hit count in the header and
 * keeping the progress bar visible while the search goes on.
 */
package com.obnomex.munchenmerkur;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import de.wr.epaper.android.R;

final class ShowSearchHitsTask implements Runnable
{
    final PdfSearchResultsAdapter adapter;
    final int hitCount;

    ShowSearchHitsTask(PdfSearchResultsAdapter adapter, int hitCount)
    {
        this.adapter = adapter;
        this.hitCount = hitCount;
    }

    @Override
    public final void run()
    {
        adapter.hitCountText.setText(Html.fromHtml(adapter.activity.getString(R.string.pdfSearchHeaderFormat, hitCount)),
            TextView.BufferType.SPANNABLE);
        // HideSearchProgressTask hides the bar again when the search finishes.
        adapter.progressBar.setVisibility(View.VISIBLE);
    }
}
