/*
 * Shows one supplement PDF as a row with a cover, a title, a fixed caption and a download progress
 * area, and keeps that area in step with the download. The constructor registers the holder on the
 * EventBus under the document's formatted id. Events with that name carry a ZipEntry2, which
 * onDownloadUpdate turns into visibility and progress. loadDownload asks App for the current
 * download once. getView must have run first, because updates are skipped while the download views
 * are null.
 */
package com.obnomex.munchenmerkur;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.base.App;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.util.download.DownloadTask;
import com.obnomex.util.download.ZipEntry2;
import com.obnomex.util.thumbs.ThumbsManager;

import de.wr.epaper.android.R;

final class SupplementItemHolder implements EventListener {
    private String eventName;
    protected ProgressBar progressBar;
    protected ImageView coverView;
    protected TextView titleView;
    protected View downloadContainer;
    private View itemView;
    protected TextView textView;
    private ZipEntry2 download;
    private PdfDocument product;
    final BuyReadFragment owner;

    public SupplementItemHolder(final BuyReadFragment owner, final PdfDocument p) {
        super();
        this.owner = owner;
        this.eventName = null;
        this.download = null;
        this.product = p;
        this.eventName = p.getFormattedId();
        EventBus.register(this.eventName, this);
    }

    private void onDownloadUpdate(final ZipEntry2 e) {
        // Until getView has created these views, the whole update is skipped, including storing e.
        if (this.downloadContainer != null) {
            if (this.progressBar != null) {
                this.download = e;
                int i = e.getState();
                // States 0 and 3 hide the area with INVISIBLE (4), which keeps its space in the
                // layout. States 1 and 2 show it, and any other state changes nothing.
                switch (i) {
                case 0: {
                    this.downloadContainer.setVisibility(4);
                    return;
                }
                case 1:
                case 2: {
                    // The bar runs from 0 to 1000. Without a loader it shows 0; otherwise
                    // getStatus2 is used as it is, so 250 fills a quarter of the bar.
                    final DownloadTask dt = this.download.getLoader();
                    if (dt == null) {
                        this.progressBar.setMax(1000);
                        this.progressBar.setProgress(0);
                    } else {
                        this.progressBar.setMax(1000);
                        this.progressBar.setProgress(dt.getStatus2());
                    }

                    // 0 is VISIBLE. The bar and the container are both made visible, so the
                    // progress shows even if either was hidden before.
                    this.progressBar.setVisibility(0);
                    this.progressBar.invalidate();
                    this.downloadContainer.setVisibility(0);
                    return;
                }
                case 3: {
                    this.downloadContainer.setVisibility(4);
                    return;
                }
                }
            }
        }
    }

    public final View getView() {

        // Views are looked up only on first inflation and kept in the fields, which
        // onDownloadUpdate and SupplementCoverListener rely on.
        if (this.itemView == null) {
            this.itemView = (LayoutInflater.from(((MainActivity) owner.getActivity())).inflate(R.layout.buyread_fragment_supplement_item, owner.supplementContainer, false));
            this.coverView = this.itemView.findViewById(R.id.supplementCover);
            this.titleView = this.itemView.findViewById(R.id.supplementIssueTitle);
            this.textView = this.itemView.findViewById(R.id.supplementText2);
            this.downloadContainer = this.itemView.findViewById(R.id.supplementIssueDownloadContainer);
            this.progressBar = this.itemView.findViewById(R.id.supplementIssueDownloadProgressBar);
        }

        this.titleView.setText(this.product.getName());
        this.textView.setText(R.string.beilage);

        final PdfDocument product = this.product;

        // give the cover a fixed size until the image has loaded
        if (this.coverView.getLayoutParams().height == -2) {
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(owner.getResources().getDimensionPixelSize(R.dimen.supplementCoverWidth), owner.getResources().getDimensionPixelSize(R.dimen.supplementCoverHeight));

            this.coverView.setLayoutParams(params);
        }

        ThumbsManager.getInstance();
        // The cover is requested again on every getView call. The second argument is the PDF
        // update time in milliseconds, written as a decimal string.
        ThumbsManager.loadImage2(owner, product.getCoverUrl(false), Long.toString(product.getPdfUpdate().getTime()), this.coverView, new SupplementCoverListener(this));

        return this.itemView;
    }

    @Override
    public final boolean onEvent(final String evName, final Object evData) {
        // A detached fragment handles nothing and returns false. This holder's own event name
        // returns true, and any other name returns true only while the fragment is both visible
        // and resumed.
        if (!owner.isAdded()) {
            return false;
        } else {
            if (evName.equals(this.eventName)) {
                // evData must be a ZipEntry2, or the cast throws. It is stored before
                // onDownloadUpdate runs, so the download is kept even while the views don't exist
                // yet.
                onDownloadUpdate(this.download = (ZipEntry2)evData);
                return true;
            } else {
                return owner.isVisible() && owner.isResumed();
            }
        }
    }

    /**
     * Replaces any earlier download with a new one from App.createDownload and draws it at once.
     * ItemViewsAdder calls this right after adding the row.
     */
    public final void loadDownload() {
        this.download = App.getInstance().createDownload(this.product);
        this.onDownloadUpdate(this.download);
    }
}
