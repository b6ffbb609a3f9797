/*
 * Applies one download-progress report to a list cell on the UI thread, but only while the cell is
 * still bound to the same download. Below max it updates the progress text. At max it hides the
 * text, hides the badge unless selection mode is on, and switches to the downloaded background. In
 * both cases the bar is scaled to 1000 and set from the task's own status.
 */
package com.obnomex.pdftest;

import android.view.View;

import com.obnomex.resource.Drawables;
import com.obnomex.util.FileUtil;
import com.obnomex.util.download.DownloadTask;

final class ProgressUpdateTask implements Runnable {
    final ThumbnailViewHolder holder;
    final DownloadTask download;
    final int current;
    final int max;

    ProgressUpdateTask(ThumbnailViewHolder holder, DownloadTask status, int current, int max) {
        this.holder = holder;
        this.download = status;
        this.current = current;
        this.max = max;
    }

    @Override
    public final void run() {
        // Cells are recycled, so a late report for a download this holder no longer shows is
        // dropped by this reference comparison.
        if (download.getDownload() == holder.download) {
            if (current < max) {
                this.holder.progressText.setText(FileUtil.formatProgress(current, max));
                this.holder.progressText.invalidate();
            } else {
                this.holder.progressText.setVisibility(View.INVISIBLE);
                if (!this.holder.activity.selectionController.isSelectionMode()) {
                    this.holder.badge.setVisibility(View.INVISIBLE);
                }
                this.holder.container.setBackgroundResource(Drawables.itemBackgroundDownloaded);
                this.holder.badge.postInvalidate();
            }
            // The bar uses the task's status, not current, on a fixed 0–1000 scale.
            this.holder.progressBar.setMax(1000);
            this.holder.progressBar.setProgress(download.getStatus2());
            this.holder.progressBar.invalidate();
        }
    }
}
