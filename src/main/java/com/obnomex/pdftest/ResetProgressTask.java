/*
 * Puts a list cell back to its not-downloading look on the UI thread after a download fails: it
 * hides the progress text and bar, shows the download icon and redraws the grid.
 */
package com.obnomex.pdftest;

import android.view.View;

import com.obnomex.util.download.DownloadTask;

final class ResetProgressTask implements Runnable {
    final ThumbnailViewHolder holder;
    final DownloadTask downloadTask;

    ResetProgressTask(ThumbnailViewHolder holder, DownloadTask status) {
        this.holder = holder;
        downloadTask = status;
    }

    @Override
    public final void run() {
        // Skipped when the holder has since been rebound to a different download.
        if (this.downloadTask.getDownload() == this.holder.download) {
            this.holder.progressText.setVisibility(View.INVISIBLE);
            this.holder.progressBar.setVisibility(View.INVISIBLE);
            this.holder.downloadIcon.setVisibility(View.VISIBLE);
            this.holder.activity.gridView.invalidateViews();
        }
    }
}
