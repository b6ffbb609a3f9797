/*
 * Main-thread runnable that places a rendered tile's bitmap into a page holder's non-portrait
 * image view and schedules a redraw.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.Tile;

final class SmallImageUpdater
implements Runnable {

	final Tile bitmap;
	final PageItemHolder holder;

	SmallImageUpdater(PageItemHolder holder, Tile tile) {
		this.holder = holder;
		this.bitmap = tile;
	}

	@Override
	public final void run() {
		holder.imageView.setImageBitmap(bitmap.getBitmap());
		holder.imageView.postInvalidate();
	}
}
