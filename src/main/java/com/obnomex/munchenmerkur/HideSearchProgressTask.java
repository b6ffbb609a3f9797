/*
 * Runs on the UI thread once a search finishes, writing the final hit count into the header and
 * hiding the progress bar.
 */
package com.obnomex.munchenmerkur;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import de.wr.epaper.android.R;

final class HideSearchProgressTask implements Runnable
{
    final PdfSearchResultsAdapter adapter;
    final int hitCount;

    HideSearchProgressTask(PdfSearchResultsAdapter adapter, int hitCount)
    {
        this.adapter = adapter;
        this.hitCount = hitCount;
    }

    @Override
    public final void run()
    {
        // The formatted string is parsed as HTML, so markup in pdfSearchHeaderFormat shows as
        // styled text.
        adapter.hitCountText.setText(
            Html.fromHtml(adapter.activity.getString(R.string.pdfSearchHeaderFormat, hitCount)),
            TextView.BufferType.SPANNABLE);
        adapter.progressBar.setVisibility(View.GONE);
    }
}
