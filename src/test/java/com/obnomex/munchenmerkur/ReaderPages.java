/*
 * Turns a point in page coordinates into a window tap by adding the pager's window position and
 * the margin that centres the unzoomed page in the pager.
 */
package com.obnomex.munchenmerkur;

import android.graphics.RectF;
import android.view.View;

import com.obnomex.pdf.PdfReaderActivity;

import de.wr.epaper.android.R;

/**
 * Taps on the page the reader shows: points are given in the page's own pixels as the reader
 * lays it out (where media rects and crossword cells are), unzoomed, so the page sits centred in
 * the pager.
 */
final class ReaderPages {

    private ReaderPages() {
    }

    /** A finger tap on point x, y of the page shown. */
    static void tap(PdfReaderActivity reader, float x, float y) {
        View pager = reader.findViewById(R.id.pager);
        RectF page = reader.getCurrentPage().getBoundsF();
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        // Example: a 360-wide pager at window x 0 holding a 300-wide page puts page x 10 at window
        // x 40, since 30 + 10 is 40.
        AppStart.tap(reader, at[0] + (pager.getWidth() - page.width()) / 2 + x, at[1] + (pager.getHeight() - page.height()) / 2 + y);
    }
}
