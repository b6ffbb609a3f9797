/*
 * Runnable posted to an index row's thumbnail view; it shows the rendered tile's bitmap in that
 * row.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.Tile;

final class ThumbnailUpdater
implements Runnable {

	final Tile bitmap;
	final PageIndexHolder holder;

	ThumbnailUpdater(PageIndexHolder holder, Tile bitmap) {
		this.holder = holder;
		this.bitmap = bitmap;
	}

	@Override
	public final void run() {
		this.holder.thumbnail
				.setImageBitmap(this.bitmap.getBitmap());
	}
}
