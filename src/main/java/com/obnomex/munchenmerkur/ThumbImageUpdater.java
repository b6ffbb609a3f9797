/*
 * Runnable that sets a rendered tile's bitmap on a thumbnail holder's single-page image and asks
 * the view to redraw; it is meant to run on the UI thread, where views may be changed.
 */
package com.obnomex.munchenmerkur;

import com.obnomex.pdf.engine.Tile;

final class ThumbImageUpdater
        implements Runnable {
    final ThumbViewHolder holder;
    final Tile pageImage;

    ThumbImageUpdater(final ThumbViewHolder holder,
                      final Tile pageImage) {
        super();
        this.holder = holder;
        this.pageImage = pageImage;
    }

    @Override
    public final void run() {
        this.holder.singlePageImage.setImageBitmap(this.pageImage.getBitmap());
        this.holder.singlePageImage.postInvalidate();
    }
}
