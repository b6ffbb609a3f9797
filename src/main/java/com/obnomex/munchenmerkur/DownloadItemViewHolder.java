/*
 * Binds one issue to a swipeable row in the downloads list, showing its cover, name, size, dates,
 * download progress and status marks. bind() stores the issue and registers the holder on the
 * EventBus under the issue's formatted id. It then fetches the issue's ZipEntry2 download state
 * and fills every view from it. After that, onEvent() receives new ZipEntry2 states under that
 * same id and passes them to updateState(). Covers arrive either through
 * ThumbsManager.loadImageMaxQuality2 with a ThumbnailLoadListener (supplement layout) or through
 * getThumb2 with this holder as the ThumbFilter, whose accept() fades the bitmap in. bind() must
 * run before onClick() or setDeleteMarkState(), since both read downloadState.
 */
package com.obnomex.munchenmerkur;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.base.App;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.munchenmerkur.b.DateFormats;
import com.obnomex.munchenmerkur.views.SwipeRevealLayout;
import com.obnomex.p4p.account.ChangedPdfDocument;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.base.DeviceSettings;
import com.obnomex.util.FileUtil;
import com.obnomex.util.download.DownloadTask;
import com.obnomex.util.download.ZipEntry2;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbFilter;
import com.obnomex.util.thumbs.ThumbsManager;

import de.wr.epaper.android.R;

import java.util.Collections;

final class DownloadItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, EventListener, ThumbFilter {

    /**
     * Owning downloads fragment; it supplies resources, the activity, selection mode and the
     * per-issue selection set.
     */
    final DownloadsFragment host;

    protected View itemView;
    protected ImageView coverImage;
    protected TextView nameText;
    protected TextView docSizeText;
    protected TextView dateText;
    protected TextView dateText2;
    protected TextView dateText3;
    protected TextView progressText;
    protected ProgressBar progressBar;
    protected View downloadLayer;
    protected View deleteMark;
    protected View downloadMark;
    protected View freeMark;
    protected View hasMerkMark;
    protected View swipeDelete;

    /**
     * Issue currently bound; replaced on every bind() because holders are reused for other rows.
     */
    protected PdfDocument issue;
    /**
     * The same object as issue when it is a ChangedPdfDocument, otherwise null; only this form is
     * checked for hasChanged().
     */
    protected ChangedPdfDocument fullIssue;
    /**
     * Latest download state; set by bind() from createDownload() and replaced by each matching
     * onEvent().
     */
    protected ZipEntry2 downloadState;
    /**
     * The issue's formatted id, used both as the EventBus name to register under and to filter
     * incoming events.
     */
    protected String eventName;
    /**
     * Thumb request from the regular layout; accept() ignores any Thumb that is not this exact
     * object.
     */
    protected Thumb bitmapRequest;
    /**
     * Layout the row was inflated from; R.layout.downloads_supplement_item switches cover loading
     * and date format.
     */
    protected int layoutResId;

    public DownloadItemViewHolder(final DownloadsFragment host, final View base, int layoutResId) {
        super(base);
        this.host = host;
        this.itemView = base;
        // a swipe row: its content takes the taps, the action under it deletes the issue
        base.findViewById(R.id.dlItemContent).setOnClickListener(this);
        // Kept as a field so onClick() can tell the delete action apart from a tap on the row
        // content.
        swipeDelete = base.findViewById(R.id.dlItemSwipeDelete);
        swipeDelete.setOnClickListener(this);

        coverImage = (ImageView) base.findViewById(R.id.dlItemCoverImg);
        nameText = (TextView) base.findViewById(R.id.dlItemPdfNameText);
        docSizeText = (TextView) base.findViewById(R.id.dlItemPdfDocSizeText);
        dateText = (TextView) base.findViewById(R.id.dlItemPdfDateText);
        dateText2 = (TextView) base.findViewById(R.id.dlItemPdfDateText2);
        dateText3 = (TextView) base.findViewById(R.id.dlItemPdfDateText3);
        progressText = (TextView) base.findViewById(R.id.dlItemDownloadProgressText);
        progressBar = (ProgressBar) base.findViewById(R.id.dlItemDownloadProgressBar);
        downloadLayer = base.findViewById(R.id.dlItemDownloadLayer);
        deleteMark = base.findViewById(R.id.dlItemDeleteMark);
        downloadMark = base.findViewById(R.id.dlItemDownloadMark);
        freeMark = base.findViewById(R.id.dlItemFreeMark);
        hasMerkMark = base.findViewById(R.id.dlItemHasMerkMark);
        this.layoutResId = layoutResId;
    }

    // download states: 0 = not downloaded, 1 and 2 = in progress, 3 = downloaded
    private void updateState(ZipEntry2 state) {
        this.downloadState = state;
        // State 0 hides the progress layer, 1 and 2 show progress scaled to 1000, and 3 shows the
        // download mark only for a changed issue whose hasChanged() is true. Any other value
        // returns before the final mark reset.
        switch (this.downloadState.getState()) {
            case 0:
                downloadLayer.setVisibility(View.INVISIBLE);
                break;
            case 1:
            case 2:
                // Without a loader the bar shows 0 of 1000; otherwise getStatus2() is used
                // directly as progress on that scale, e.g. a status of 250 fills a quarter of the
                // bar and the text is formatted as 250 of 1000.
                DownloadTask pd = this.downloadState.getLoader();
                if (pd == null) {
                    progressText.setText(FileUtil.formatProgress(0, 1000));
                    progressBar.setMax(1000);
                    progressBar.setProgress(0);
                } else {
                    progressText.setText(FileUtil.formatProgress(pd.getStatus2(), 1000));
                    progressBar.setMax(1000);
                    progressBar.setProgress(pd.getStatus2());
                }
                progressText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                // Forces the bar to redraw after its max and progress are changed.
                progressBar.invalidate();
                downloadLayer.setVisibility(View.VISIBLE);
                break;
            case 3:
                if (fullIssue != null && fullIssue.hasChanged()) {
                    downloadMark.setVisibility(View.VISIBLE);
                } else {
                    downloadMark.setVisibility(View.INVISIBLE);
                }
                downloadLayer.setVisibility(View.INVISIBLE);
                break;
            default:
                return;
        }
        // States 0, 1 and 2 always hide the download mark; state 3 already set it inside the
        // switch.
        if (this.downloadState.getState() != 3) {
            downloadMark.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Holders are reused, so every view state, including swipe position, marks and cover alpha, is
     * set again here for the new issue.
     */
    public final void bind(final PdfDocument doc) {
        this.issue = doc;
        ((SwipeRevealLayout) itemView).close(false);
        if (issue instanceof ChangedPdfDocument) {
            this.fullIssue = (ChangedPdfDocument) this.issue;
        } else {
            this.fullIssue = null;
        }

        this.eventName = this.issue.getFormattedId();
        // Makes onEvent() receive download state changes posted for this issue's formatted id.
        EventBus.register(this.eventName, this);

        // The download state is fetched before any view that depends on it, such as size, free
        // mark and progress, is filled.
        this.downloadState = App.getInstance().createDownload(this.issue);
        updateState(this.downloadState);

        // Supplement rows get a fixed cover size from dimens and start invisible;
        // ThumbnailLoadListener resets the size to wrap_content and fades the cover in once Glide
        // has the image. The cover URL goes in together with the PDF update time as text.
        if (layoutResId == R.layout.downloads_supplement_item) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(host.getResources().getDimensionPixelSize(R.dimen.dlRhpfCoverWidth),
                    host.getResources().getDimensionPixelSize(R.dimen.dlLeoCoverHeight));
            coverImage.setLayoutParams(params);
            coverImage.setAlpha(0f);
            ThumbsManager.loadImageMaxQuality2((MainActivity) host.getActivity(), doc.getCoverUrl(true), Long.toString(doc.getPdfUpdate().getTime()), coverImage, new ThumbnailLoadListener(this));
        } else {
            // Tags the row view with its holder so code holding only the view can reach it.
            itemView.setTag(this);
            // Passing this as the ThumbFilter makes ThumbsManager call accept() when the bitmap
            // for this request is ready.
            this.bitmapRequest = ThumbsManager.getInstance().getThumb2(doc.getCoverUrl(true), Long.toString(doc.getPdfUpdate().getTime()), this);
            Bitmap bitmap = this.bitmapRequest.getBitmap2();
            if (bitmap == null) {
                // The cover stays hidden until accept() receives the bitmap and fades it in. A
                // cached bitmap is shown at once at full alpha.
                coverImage.setAlpha(0f);
            } else {
                coverImage.setAlpha(1f);
            }
            // Also runs with a null bitmap, which clears a cover left over from the issue this
            // view showed before.
            coverImage.setImageBitmap(bitmap);
        }

        nameText.setText(MMApp.getInstance2().passThrough(this.issue.getName()));

        // The file size is shown only for a fully downloaded issue (state 3); in any other state
        // the view is removed from layout.
        if(this.downloadState.getState() == 3) {
            docSizeText.setText(DateFormats.formatFileSize(this.issue.getPdfSize()));
            docSizeText.setVisibility(View.VISIBLE);
        } else {
            docSizeText.setVisibility(View.GONE);
        }

        String date;
        // Supplement rows show one line: a date range from release to end date for regions where
        // isPrpRegion() is true, otherwise a single date. Other rows split the release date into
        // day name, day with month, and year across three views.
        if (layoutResId == R.layout.downloads_supplement_item) {
            if (MMApp.getInstance2().isPrpRegion(issue.getGroup())) {
                date = DateFormats.formatDateRange(issue.getReleaseDateFull(), issue.getEndDate());
            } else {
                date = DateFormats.formatDate(this.issue.getReleaseDateFull());
            }
            dateText.setText(date);
        } else {
            date = DateFormats.formatDayName(this.issue.getReleaseDateFull());
            dateText.setText(date);
            date = DateFormats.formatDayMonth(this.issue.getReleaseDateFull());
            dateText2.setText(date);
            date = DateFormats.formatYear(this.issue.getReleaseDateFull());
            dateText3.setText(date);
        }

        // The free mark appears only when the subscription covers the issue and it is not yet
        // downloaded; the null checks allow layouts that have no such view.
        if (MMApp.getInstance2().hasIssueInSubscription(this.issue) && this.downloadState.getState() != 3) {
            if (freeMark != null) {
                freeMark.setVisibility(View.VISIBLE);
            }
        } else {
            if (freeMark != null) {
                freeMark.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Only downloaded rows (state 3) can carry a delete mark: enabled decides its visibility and
     * on its activated look. Any other state hides it and clears activation, whatever the
     * arguments.
     */
    public final void setDeleteMarkState(boolean enabled, boolean on) {
        if (this.downloadState.getState() == 3) {
            deleteMark.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
            deleteMark.setActivated(on);
        } else {
            deleteMark.setVisibility(View.INVISIBLE);
            deleteMark.setActivated(false);
        }
    }

    @Override
    public final void onClick(View v) {
        // Swipe delete removes just this issue, with no dialog, and skips every other branch.
        if (v == swipeDelete) {
            new RemoveDownloadsTask(host, Collections.singletonList(issue), null).execute();
            return;
        }
        // In selection mode a tap on a downloaded row flips its selection, redraws the mark from
        // the host's stored state and updates the select-all label. Taps on rows that are not
        // downloaded do nothing.
        if (this.host.isSelectionMode()) {
            if (this.downloadState.getState() == 3) {
                this.host.setIssueSelected(this.issue, !this.host.isIssueSelected(this.issue));
                this.setDeleteMarkState(true, this.host.isIssueSelected(this.issue));
                this.host.updateSelectAllLabel();
            }
            return;
        }

        // Open Downloaded Issue
        if (this.downloadState.getState() == 3) {
            // A downloaded issue that has changed is handed to the host while a network is
            // available; otherwise the local copy opens, with the preview flag taken from the
            // download state.
            if(fullIssue != null && fullIssue.hasChanged() && DeviceSettings.isNetworkAvailable()) {
                this.host.handleItemAction(fullIssue, downloadState);
            } else {
                ((MainActivity) this.host.getActivity()).openIssue(this.issue, -1, this.downloadState.isPreview());
            }
        } else if (this.downloadState.getState() == 0) {
            // Only not-downloaded rows (state 0) start work here; taps on rows in state 1 or 2
            // fall through and do nothing. If the issue manager accepts the issue, it is
            // downloaded; otherwise the buy screen opens.
            if (App.getInstance().getIssueManager().accepts(this.issue)) {
                // A true result from alertIfOffline stops the download.
                if (((MainActivity) this.host.getActivity()).alertIfOffline()) {
                    return;
                }
                App.getInstance().downloadIssue(this.issue);
            } else {
                // Open Buy Fragment
                ((MainActivity) this.host.getActivity()).openBuyFragment(this.issue, null, 1);
            }
        }
    }

    @Override
    public final boolean onEvent(String e, Object ncMessage) {
        if (e.equals(this.eventName)) {
            this.downloadState = (ZipEntry2) ncMessage;
            updateState(this.downloadState);
            return true;
        }
        return false;
    }

    @Override
    public final boolean accept(Thumb item) {
        if (item != this.bitmapRequest) {
            return false;
        }
        Bitmap bitmap = this.bitmapRequest.getBitmap2();
        coverImage.setImageBitmap(bitmap);
        if (bitmap != null) {
            coverImage.animate().alpha(1f);
        }
        return true;
    }
}
