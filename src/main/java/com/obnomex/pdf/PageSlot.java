/*
 * Holds the render state for one page slot: the PageView looked up by raw index in
 * PdfReaderActivity.getPageItems(), a thumbnail flag, bounds and dirty rectangles, and a weakly
 * held RenderListener, so the slot does not keep its listener alive.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.obnomex.pdf.engine.PageView;

import java.lang.ref.WeakReference;

public class PageSlot {
	protected int mRawPageIdx;
	protected int mPageWidth;
	protected int mPageHeight;
	protected Bitmap mBitmap;
	protected Rect mBounds;
	protected Rect mDirty;
	protected PageView mPage;
	protected boolean mIsThumb;
	protected WeakReference<RenderListener> mListener;

	public PageSlot(int index, RenderListener listener, boolean thumb) {
		this.mRawPageIdx = index;
		PdfReaderActivity.getInstance();
		this.mPage = PdfReaderActivity.getPageItems()[index];
		this.mListener = new WeakReference<RenderListener>(listener);
		this.mIsThumb = thumb;
		this.mBounds = new Rect();
		this.mDirty = new Rect();
	}

	public Bitmap getBitmap() {
		// A recycled bitmap is dropped, so callers get null instead of a bitmap that can no longer
		// be drawn.
		if (this.mBitmap != null && this.mBitmap.isRecycled()) {
			this.mBitmap = null;
		}
		return this.mBitmap;
	}

	public final boolean isThumb() {
		return this.mIsThumb;
	}

	public final int getPageIndex() {
		return this.mRawPageIdx;
	}

	public final Rect getDirtyBounds() {
		return this.mDirty;
	}

	public final Rect getBounds() {
		return mBounds;
	}
}
