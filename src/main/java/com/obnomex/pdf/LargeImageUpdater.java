/*
 * Runnable posted to the main looper that shows a rendered tile's bitmap in a page holder's
 * portrait thumbnail view and schedules a redraw.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.Tile;

final class LargeImageUpdater
implements Runnable {

	final Tile bitmap;
	final PageItemHolder holder;

	LargeImageUpdater(PageItemHolder holder, Tile tile) {
		this.holder = holder;
		this.bitmap = tile;
	}

	@Override
	public final void run() {
		holder.thumbView.setImageBitmap(this.bitmap.getBitmap());
		holder.thumbView.postInvalidate();
	}
}
