package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.obnomex.pdf.engine.PageView;

import java.lang.ref.WeakReference;

/**
 * One page's render target: bitmap, bounds and dirty area, and a weak link to whoever waits for
 * the render.
 */
public class PageSlot {
	protected int pageIndex;
	protected int pageWidth;
	protected int pageHeight;
	protected Bitmap bitmap;
	protected Rect bounds;
	protected Rect dirtyBounds;
	protected PageView page;
	protected boolean thumb;
	/**
	 * Weak, so a pending render does not keep the listener alive.
	 */
	protected WeakReference<RenderListener> listener;

	public PageSlot(int index, RenderListener listener, boolean thumb) {
		this.pageIndex = index;
		PdfReaderActivity.getInstance();
		// The index must be a valid position in the activity's page items.
		this.page = PdfReaderActivity.getPageItems()[index];
		this.listener = new WeakReference<RenderListener>(listener);
		this.thumb = thumb;
		this.bounds = new Rect();
		this.dirtyBounds = new Rect();
	}

	public Bitmap getBitmap() {
		// A recycled bitmap is treated as missing so callers never draw it.
		if (this.bitmap != null && this.bitmap.isRecycled()) {
			this.bitmap = null;
		}
		return this.bitmap;
	}

	public final boolean isThumb() {
		return this.thumb;
	}

	public final int getPageIndex() {
		return this.pageIndex;
	}

	public final Rect getDirtyBounds() {
		return this.dirtyBounds;
	}

	public final Rect getBounds() {
		return bounds;
	}
}
