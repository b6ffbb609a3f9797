/*
 * Holds the views of one document cell in the download list and rebinds them to a document on each
 * bind call. Binding starts a thumbnail request, whose finished bitmap comes back through accept,
 * and picks the cell's look from the download state. For states 1 and 2 it also registers itself
 * as the loader's progress listener. Progress and failure callbacks post ProgressUpdateTask or
 * ResetProgressTask to the UI thread, and those tasks compare the reporting download with this
 * holder's download before touching any view.
 */
package com.obnomex.pdftest;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.base.App;
import com.obnomex.p4p.account.ChangedPdfDocument;
import com.obnomex.resource.Drawables;
import com.obnomex.resource.Ids;
import com.obnomex.util.FileUtil;
import com.obnomex.util.download.DownloadProgressListener;
import com.obnomex.util.download.DownloadTask;
import com.obnomex.util.download.ZipEntry2;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbFilter;
import com.obnomex.util.thumbs.ThumbsManager;

final class ThumbnailViewHolder implements DownloadProgressListener, ThumbFilter {
    /**
     * The owning fragment, which gives access to the selection controller, the grid and the host
     * activity used for UI-thread posting.
     */
    final DownloadListFragment activity;
    ImageView thumbnail;
    ImageView pushButton;
    TextView titleText;
    TextView progressText;
    View badge;
    View downloadIcon;
    View readyIcon;
    ProgressBar progressBar;
    View container;
    /**
     * The download set by the last bind. Progress tasks compare against this reference to ignore
     * stale reports after the cell is recycled.
     */
    ZipEntry2 download;
    ChangedPdfDocument item;
    /**
     * The thumb requested by the last bind. accept matches by identity, so a late bitmap for an
     * earlier item is ignored.
     */
    Thumb thumbnailRequest;

    /**
     * Looks up each child view once by id, so later binds don't search the layout again.
     */
    ThumbnailViewHolder(DownloadListFragment activity, View vi) {
        this.activity = activity;
        this.thumbnail = (ImageView) vi.findViewById(Ids.thumbnail);
        this.pushButton = (ImageView) vi.findViewById(Ids.pushButton);
        this.progressText = (TextView) vi.findViewById(Ids.progressText);
        this.titleText = (TextView) vi.findViewById(Ids.titleText);
        this.badge = vi.findViewById(Ids.badge);
        this.downloadIcon = vi.findViewById(Ids.downloadIcon);
        this.readyIcon = vi.findViewById(Ids.readyIcon);
        this.progressBar = (ProgressBar) vi.findViewById(Ids.progressBar);
        this.container = vi.findViewById(Ids.container);
    }

    /**
     * Sets views directly, so it must run on the UI thread. Each handled state sets the visibility
     * of every view it uses, because a recycled holder still shows the previous item's state.
     */
    final void bind(ChangedPdfDocument nextItem) {
        this.item = nextItem;

        // The title has two lines: the group name, then the release date and the PDF size
        // separated by " / ".
        this.titleText.setText(item.getGroup().getName() + "\n" + DownloadListFragment.dateFormat.format(item.getReleaseDateFull()) + " / " + FileUtil.formatSize(nextItem.getPdfSize()));

        // Passes the PDF update time in milliseconds, as a string, along with the cover URL. This
        // holder is the ThumbFilter whose accept receives the result.
        thumbnailRequest = ThumbsManager.getInstance().getThumb2(item.getCoverUrl(false), Long.toString(item.getPdfUpdate().getTime()), this);
        Bitmap bitmap = thumbnailRequest.getBitmap2();
        // With no bitmap yet the view is cleared, so the previous item's picture doesn't linger
        // until accept delivers the new one.
        if (bitmap == null) {
            thumbnail.setImageBitmap(null);
        } else {
            thumbnail.setImageBitmap(bitmap);
        }

        download = App.getInstance().createDownload(item);
        // Reset here because only the changed-document path of state 3 shows it again.
        readyIcon.setVisibility(View.INVISIBLE);

        // Only states 0 to 3 are handled. Any other value leaves the views as the previous bind
        // left them.
        switch (download.getState()) {
            case 0:
                progressText.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                downloadIcon.setVisibility(View.VISIBLE);
                badge.setVisibility(View.INVISIBLE);
                pushButton.setVisibility(View.INVISIBLE);
                container.setBackgroundResource(Drawables.itemBackground);
                break;
            case 1:
            case 2:
                // Attaches this holder to the loader, so onProgress and onFailed start reporting
                // for this cell.
                DownloadTask task = download.openLoader(true);
                task.setProgressListener(this);
                downloadIcon.setVisibility(View.INVISIBLE);
                // The initial text uses the loader's status on a 0–1000 scale, the same scale
                // ProgressUpdateTask uses for the bar.
                progressText.setText(FileUtil.formatProgress(task.getStatus2(), 1000));
                progressText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                badge.setVisibility(View.VISIBLE);
                // In selection mode the push button is shown and is enabled only for selected
                // items.
                if (activity.selectionController.isSelectionMode()) {
                    pushButton.setVisibility(View.VISIBLE);
                    pushButton.setEnabled(activity.selectionController.isSelected(item));
                } else {
                    pushButton.setVisibility(View.INVISIBLE);
                }
                container.setBackgroundResource(Drawables.itemBackground);
                break;
            case 3:
                progressText.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                // hasChanged decides between showing the ready icon and using the downloaded
                // background.
                if (item.hasChanged()) {
                    downloadIcon.setVisibility(View.INVISIBLE);
                    readyIcon.setVisibility(View.VISIBLE);
                    badge.setVisibility(View.VISIBLE);
                    container.setBackgroundResource(Drawables.itemBackground);
                } else {
                    downloadIcon.setVisibility(View.INVISIBLE);
                    badge.setVisibility(View.INVISIBLE);
                    container.setBackgroundResource(Drawables.itemBackgroundDownloaded);
                }
                if (activity.selectionController.isSelectionMode()) {
                    pushButton.setVisibility(View.VISIBLE);
                    pushButton.setEnabled(activity.selectionController.isSelected(item));
                } else {
                    pushButton.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    @Override
    public final void onFailed(DownloadTask status) {
        // The download task calls this, and the view reset is posted to the host activity's UI
        // thread.
        activity.getActivity().runOnUiThread(new ResetProgressTask(this, status));
    }

    @Override
    public final void onProgress(DownloadTask status, int current, int max) {
        // current is passed on, but max is replaced by 1000. ProgressUpdateTask therefore treats
        // current 1000 as complete: it hides the text and sets the downloaded background, while
        // 999 only updates the text.
        activity.getActivity().runOnUiThread(new ProgressUpdateTask(this, status, current, 1000));
    }

    @Override
    public final boolean accept(Thumb thumbnail) {
        // Returns true only for the thumb this holder last requested. A null bitmap then keeps the
        // current image but still claims the thumb.
        if (thumbnailRequest == thumbnail) {
            Bitmap bitmap = thumbnailRequest.getBitmap2();
            if (bitmap != null) {
                this.thumbnail.setImageBitmap(bitmap);
            }
            return true;
        }
        return false;
    }
}
