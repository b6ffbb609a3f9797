/*
 * Renders a list of pages one at a time through the render cache and hands each bitmap to the
 * print helper as its own job, under a progress dialog that can cancel the run. Each page is
 * requested with this object as listener. A tile already cached is handled at once by a nested
 * call, otherwise the render cache is left to call onPageRendered, and each such call requests the
 * next page. After the last page the progress dialog is dismissed on the UI thread.
 */
package com.obnomex.munchenmerkur;

import android.content.DialogInterface;
import android.graphics.Rect;

import com.obnomex.pdf.RenderListener;
import com.obnomex.pdf.engine.Tile;
import com.obnomex.util.print.PrintHelper;

import de.wr.epaper.android.R;

final class PrintPagesJob
        implements DialogInterface.OnCancelListener,
        RenderListener, Runnable {
    final ThumbsOverlayController controller;
    boolean cancelled;
    int index;
    Rect bounds;
    int[] pageNumbers;
    int width, height;
    String jobPrefix;

    /**
     * Render given pages for printing.
     */
    public PrintPagesJob(
            final ThumbsOverlayController controller,
            final int[] pageNumbers,
            final int width,
            final int height) {

        super();

        this.controller = controller;
        this.cancelled = false;
        this.index = 0;
        this.pageNumbers = pageNumbers;
        this.width = width;
        this.height = height;
        // The job registers itself as the dialog's cancel listener, so cancelling sets the flag
        // checked on every render callback.
        this.controller.pdfActivity.showProgress(R.string.printGeneratingPage, this);
        this.bounds = new Rect(0, 0, this.width, this.height);
        this.jobPrefix = this.controller.pdfActivity.getDocumentTitle() + ": ";

        // pageNumbers must not be empty, because the first entry is read here without a check.
        final Tile pageImage = PdfActivity.getRenderCache().requestFitPageTile(
                this.pageNumbers[this.index],
                false,
                true,
                this.width,
                this.height,
                this
        );

        if (pageImage != null && pageImage.getBitmap() != null)
            this.onPageRendered(pageImage, pageImage.isFullSize());
    }

    @Override
    public final void onPageRendered(
            final Tile pageImage,
            final boolean completed) {
        // A cancelled job returns before advancing, so no further pages are requested.
        if (this.cancelled)
            return;

        // Job names are the document title plus the 1-based page number, e.g. page index 0 of a
        // document titled Daily gives "Daily: 1".
        if (pageImage.getBitmap() != null)
            PrintHelper.exportBitmap(
                    this.jobPrefix + (this.pageNumbers[this.index] + 1),
                    pageImage.getBitmap(),
                    this.controller.pdfActivity,
                    1
            );

        this.index++;
        if (this.index < this.pageNumbers.length) {
            final Tile nextPageImage = PdfActivity.getRenderCache().requestFitPageTile(
                    this.pageNumbers[this.index],
                    false,
                    true,
                    this.width,
                    this.height,
                    this
            );

            if (nextPageImage != null && nextPageImage.getBitmap() != null)
                this.onPageRendered(nextPageImage, nextPageImage.isFullSize());
            return;
        }
        // Reached only once index has passed the last page; dismissal is posted because render
        // callbacks may come from another thread.
        this.controller.pdfActivity.runOnUiThread(this);
    }

    @Override
    public final void onCancel(final DialogInterface arg0) {
        this.cancelled = true;
    }

    @Override
    public final void run() {
        this.controller.pdfActivity.dismissProgress();
    }
}
