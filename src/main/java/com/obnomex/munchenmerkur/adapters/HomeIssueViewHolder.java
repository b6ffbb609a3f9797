/*
 * Holds one home issue row and keeps it in step with that issue's download state. bind fills the
 * row from a PdfDocument and registers the holder on the EventBus under the issue's formatted id,
 * so later download events reach onEvent and redraw the overlays through updateDownloadState. The
 * cover comes from ThumbsManager; if its bitmap is not ready yet, the loading layer stays up until
 * accept receives the matching Thumb and fades the image in. The issue, purchase and download
 * fields are shared by bind and both callbacks, so bind must run first.
 */
package com.obnomex.munchenmerkur.adapters;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.munchenmerkur.MMApp;
import com.obnomex.munchenmerkur.b.DateFormats;
import com.obnomex.base.App;
import com.obnomex.p4p.account.ChangedPdfDocument;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.util.FileUtil;
import com.obnomex.util.download.DownloadTask;
import com.obnomex.util.download.ZipEntry2;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbFilter;
import com.obnomex.util.thumbs.ThumbsManager;

import de.wr.epaper.android.R;

public final class HomeIssueViewHolder extends RecyclerView.ViewHolder
        implements EventListener, ThumbFilter {

    protected View root;
    ImageView cover;
    TextView sizeText;
    TextView dateText;
    TextView dateText2;
    TextView dateText3;
    protected View loadingLayer;
    protected View downloadLayer;
    protected ProgressBar downloadProgress;
    protected View buyMark;
    protected View downloadMark;
    TextView downloadProgressText;
    protected View updateMark;
    protected View freeMark;
    final HomeIssueAdapter adapter;
    /**
     * The pending cover request; accept compares against it by identity, so a thumb delivered for
     * an earlier binding of a recycled holder is ignored.
     */
    protected Thumb thumbRequest;
    protected String eventKey;
    protected PdfDocument issue;
    /**
     * The archive store's changed-issue record, looked up in bind; its hasChanged result drives
     * the update mark in state 3.
     */
    protected ChangedPdfDocument purchase;
    protected ZipEntry2 download;

    public HomeIssueViewHolder(HomeIssueAdapter adapter, View root) {
        super(root);
        this.adapter = adapter;
        this.cover = (ImageView) root.findViewById(R.id.itemHomeMainCoverImg);
        this.downloadProgressText = (TextView) root.findViewById(R.id.itemHomeMainDownloadProgressText);
        this.dateText = (TextView) root.findViewById(R.id.itemHomeMainPdfDateText);
        this.dateText2 = (TextView) root.findViewById(R.id.itemHomeMainPdfDateText2);
        this.dateText3 = (TextView) root.findViewById(R.id.itemHomeMainPdfDateText3);
        this.sizeText = (TextView) root.findViewById(R.id.itemHomeMainPdfSize);
        this.downloadLayer = root.findViewById(R.id.itemHomeMainDownloadLayer);
        this.downloadProgress = (ProgressBar) root.findViewById(R.id.itemHomeMainDownloadProgressBar);
        this.buyMark = root.findViewById(R.id.itemHomeMainBuyMark);
        this.downloadMark = root.findViewById(R.id.itemHomeMainDownloadMark);
        this.loadingLayer = root.findViewById(R.id.itemHomeMainLoadingLayer);
        this.updateMark = root.findViewById(R.id.itemHomeMainUpdateMark);
        this.freeMark = root.findViewById(R.id.itemHomeFreeMark);
        this.root = root;
    }

    /**
     * Redraws the progress, update, buy and download overlays for one download entry and stores
     * that entry in download; a null entry leaves the row as it was.
     */
    private void updateDownloadState(ZipEntry2 doc) {
        if (doc == null) {
            return;
        }

        this.download = doc;
        // States 1 and 2 show progress, state 0 hides every overlay, and state 3 shows the update
        // mark when the stored issue has changed.
        switch (doc.getState()) {
            case 1:
            case 2:
                // With no loader attached yet, the bar shows 0 of 1000. Otherwise getStatus2
                // supplies progress on the same 1000 scale, so a status of 250 draws a
                // quarter-full bar.
                DownloadTask t = this.download.getLoader();
                if (t == null) {
                    this.downloadProgressText.setText(FileUtil.formatProgress(0, 1000));
                    this.downloadProgress.setMax(1000);
                    this.downloadProgress.setProgress(0);
                } else {
                    this.downloadProgressText.setText(FileUtil.formatProgress(t.getStatus2(), 1000));
                    this.downloadProgress.setMax(1000);
                    this.downloadProgress.setProgress(t.getStatus2());
                }

                this.downloadProgressText.setVisibility(View.VISIBLE);
                this.downloadProgress.setVisibility(View.VISIBLE);
                this.downloadProgress.invalidate();
                this.downloadLayer.setVisibility(View.VISIBLE);
                this.updateMark.setVisibility(View.INVISIBLE);
                this.buyMark.setVisibility(View.INVISIBLE);
                this.downloadMark.setVisibility(View.INVISIBLE);
                break;
            case 0:
                this.downloadLayer.setVisibility(View.INVISIBLE);
                this.updateMark.setVisibility(View.INVISIBLE);
                if (App.getInstance().getIssueManager().accepts(this.issue)) {
                    this.buyMark.setVisibility(View.INVISIBLE);
                    this.downloadMark.setVisibility(View.INVISIBLE);
                } else {
                    this.buyMark.setVisibility(View.INVISIBLE);
                    this.downloadMark.setVisibility(View.INVISIBLE);
                }
                break;
            case 3:
                // purchase is read only in bind, so a change recorded after binding shows up here
                // only once the row is bound again.
                if (this.purchase != null && this.purchase.hasChanged()) {
                    this.updateMark.setVisibility(View.VISIBLE);
                } else {
                    this.updateMark.setVisibility(View.INVISIBLE);
                }

                this.downloadLayer.setVisibility(View.INVISIBLE);
                this.buyMark.setVisibility(View.INVISIBLE);
                this.downloadMark.setVisibility(View.INVISIBLE);
                this.downloadLayer.setVisibility(View.INVISIBLE);
                this.buyMark.setVisibility(View.INVISIBLE);
                this.downloadMark.setVisibility(View.INVISIBLE);
        }
    }

    public final void bind(PdfDocument issue) {
        try {
            this.issue = issue;
            this.purchase = App.getInstance().getArchStore().changedIssue(this.issue);
            this.eventKey = this.issue.getFormattedId();
            // onEvent ignores any key other than the current eventKey, so only the issue bound
            // last updates this row.
            EventBus.register(this.eventKey, this);

            this.download = App.getInstance().createDownload(this.issue);

            this.root.setTag(this);

            // The cover is requested with getCoverUrl(true), passing the PDF update time in
            // milliseconds as a string; this holder is the ThumbFilter that receives the result.
            this.thumbRequest = ThumbsManager.getInstance().getThumb2(this.issue.getCoverUrl(true), Long.toString(issue.getPdfUpdate().getTime()), this);
            Bitmap bm = this.thumbRequest.getBitmap2();
            // A null bitmap means the cover is not loaded yet, so the loading layer covers the
            // image until accept runs.
            if (bm == null)
                this.loadingLayer.setVisibility(View.VISIBLE);
            else
                this.loadingLayer.setVisibility(View.GONE);
            this.cover.setImageBitmap(bm);
            this.updateDownloadState(this.download);
            this.dateText.setText(DateFormats.formatDayName(issue.getReleaseDateFull()));
            this.dateText2.setText(DateFormats.formatDayMonth(issue.getReleaseDateFull()));
            this.dateText3.setText(DateFormats.formatYear(issue.getReleaseDateFull()));
            // The file size shows only in state 3, the state in which a tap opens the issue.
            if (this.download != null && this.download.getState() == 3) {
                this.sizeText.setText(DateFormats.formatFileSize(this.issue.getPdfSize()));
                this.sizeText.setVisibility(View.VISIBLE);
            } else {
                this.sizeText.setVisibility(View.GONE);
            }
            // The free mark needs three things: the issue is in the subscription, a download entry
            // exists, and the state is not 3. For example, a subscribed issue in state 0 shows the
            // mark, while the same issue in state 3 hides it.
            if (MMApp.getInstance2().hasIssueInSubscription(this.issue) && this.download != null && this.download.getState() != 3)
                this.freeMark.setVisibility(View.VISIBLE);
            else
                this.freeMark.setVisibility(View.INVISIBLE);
        } catch (Throwable e) {
        }
    }

    @Override
    public final boolean accept(Thumb doc) {
        if (doc != this.thumbRequest) {
            return false;
        }
        Bitmap bg = this.thumbRequest.getBitmap2();

        // Alpha is reset to 0 before the bitmap is set and animated to 1 only when a bitmap
        // exists. A null result therefore leaves the cover transparent while the loading layer is
        // hidden.
        this.cover.setAlpha(0f);
        this.cover.setImageBitmap(bg);
        if (bg != null)
            this.cover.animate().alpha(1f);
        this.loadingLayer.setVisibility(View.GONE);

        return true;
    }

    @Override
    public final boolean onEvent(String event, Object obj) {
        // The event payload is taken as this issue's new ZipEntry2 and replaces the entry fetched
        // in bind.
        if (event.equals(this.eventKey)) {
            this.download = (ZipEntry2) obj;
            this.updateDownloadState(this.download);
            return true;
        }
        return false;
    }
}
