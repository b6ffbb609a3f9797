/*
 * Represents one bitmap render job for a page region, cached in TileManager.tileCache under a key
 * built from page index, kind and size. load() either renders the region mDirty into mBitmap
 * through the page's document and notifies the listener, or, when a file is set, renders the
 * bitmap and compresses it into that file. The ready flag gates getBitmap and draw, so a tile
 * shows nothing between centerInBounds or recycleBitmap and the next successful fill.
 * loadFromCache and loadFromFile are alternative fills that take the bitmap from the thumbnail
 * store or from an image file instead of rendering.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.obnomex.pdf.PageSlot;
import com.obnomex.pdf.RenderListener;
import com.obnomex.pdf.ThumbnailListener;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class Tile extends PageSlot {
	/**
	 * Kinds of tile, which are also their render priorities (higher first) and the mode part of the
	 * cache key: thumbnails and the cells next to a zoomed view come last, the visible page first.
	 */
	public static final int THUMBNAIL = 1;
	public static final int LARGE = 2;
	public static final int P_FIT = 3;
	public static final int SAVE = 4;
	public static final int COMPOUND = 5;
	public static final int F_FIT = 6;
	public static final int FITSYNCED = 7;

	final TileManager mTileManager;
	Rect clipRect = new Rect();
	Rect tmpRect = new Rect();
	protected int mQuality = 80;
	protected int priority = 0;
	/**
	 * Atomic flags let other threads cancel a tile or check readiness while load holds the tile's
	 * monitor.
	 */
	protected AtomicBoolean cancelled = new AtomicBoolean(false);
	protected AtomicBoolean ready = new AtomicBoolean(false);
	protected AtomicBoolean allocated = new AtomicBoolean(false);
	/**
	 * Always built from the requested size, even when the stored page size was reduced.
	 */
	protected Long key;
	protected WeakReference<ThumbnailListener> callback;
	protected File mFile;
	protected Bitmap.CompressFormat mFormat;

	protected Tile(TileManager pManager, int pPriority, int pIdx, int pPageWidth, int pPageHeight, Rect pDirty, boolean pIsThumb, RenderListener pCallback) {
		super(pIdx, pCallback, pIsThumb);
		
		mTileManager = pManager;
		priority = pPriority;
		mPageWidth = pPageWidth;
		mPageHeight = pPageHeight;
		
		// Oversized pages are shrunk with fitTileSize to the large tile size, and the whole
		// reduced area becomes the dirty region. The key still uses the requested size, so lookups
		// by that size find this tile.
		if (mTileManager.exceedsTileLimits(pPageWidth, pPageHeight)) {
			Point _large = pManager.fitTileSize(pPageWidth, pPageHeight, pManager.largeTileSize);
			mPageWidth = _large.x;
			mPageHeight = _large.y;
			
			mDirty.set(0, 0, _large.x, _large.y);
		} else {
			mDirty.set(0, 0, pPageWidth, pPageHeight);
		}
						
		key = TileManager.makeKey(pIdx, pPriority, pPageWidth, pPageHeight);
	}
	
	/*
	 * Thumbnail tile that is saved to a file
	 */
	protected Tile(TileManager pManager, int pPriority, int pIdx, int pPageWidth, int pPageHeight, File pSavePath, Bitmap.CompressFormat pFormat, int pQuality, ThumbnailListener pCallback) {
		super(pIdx, null, true);
		mTileManager = pManager;
		
		callback = new WeakReference<ThumbnailListener>(pCallback);
		mFile = pSavePath;
		mFormat = pFormat;
		mQuality = pQuality;
		mPageWidth = pPageWidth;
		mPageHeight = pPageHeight;				
		mDirty.set(0, 0, mPageWidth, mPageHeight);

		// File-saving tiles ignore pPriority and use 4 for both the priority and the key.
		priority = 4;
		key = TileManager.makeKey(pIdx, 4, pPageWidth, pPageHeight);
	}
	
	/*
	 * Thumbnail tile loaded from a file
	 */
	protected Tile(TileManager pManager, int pPriority, int pIdx, int pPageWidth, int pPageHeight, File pBitmap, RenderListener pCallback) {
		super(pIdx, pCallback, true);
		mTileManager = pManager;
		
		key = TileManager.makeFileKey(pBitmap.getAbsolutePath(), pPageWidth, pPageHeight);

		// File-loaded tiles take priority 6 whatever pPriority is, and their key comes from the
		// file path and size. This constructor does not set mDirty.
		priority = 6;
		
		mPageWidth = pPageWidth;
		mPageHeight = pPageHeight;		
		mFile = pBitmap;
	}

	/**
	 * Sets no priority, key, size or file.
	 */
	protected Tile(TileManager pManager, int pIdx, RenderListener pCallback, boolean pIsThumb) {
		super(pIdx, pCallback, pIsThumb);
		mTileManager = pManager;		
	}		
	
	/*
	 * Status codes: 0 ok, -2 no memory, -3 error
	 */
	private int saveToFile() {
		// The status starts at -3 and becomes 0 only when compress reports success, so a false
		// compress result also returns -3.
		int _status = -3;
		boolean _ok = false;
		FileOutputStream _out = null;		
		
		try {
			if (allocateBitmap()) {
				// Renders the dirty region, which this tile's constructor set to the full page.
				mPage.getDocument().renderPage2(mRawPageIdx, mBitmap, mPageWidth, mPageHeight, mDirty.left, mDirty.top, mDirty.width(), mDirty.height());				
				mBounds.set(0, 0, mDirty.width(), mDirty.height());			
			} else {
				return -2;
			}
			
			_out = new FileOutputStream (mFile);
			_ok = mBitmap.compress(mFormat, mQuality, _out);

			ThumbnailListener _callback = callback.get();
			if (_callback != null) {
				_callback.onThumbnailSaved(mFile);				
			}
			
			// The bitmap is recycled once it has been written, so it is not kept in memory.
			recycleBitmap();
		} catch (Throwable e) {
			_ok = false;
			_status = -3;
		} finally {
			try {
				// When the method returns before the stream is opened, _out is null and the failed
				// close is swallowed here.
				_out.close();
			} catch (Throwable e2) {}
		}

		if (_ok) {
			_status = 0;
		}
		
		return _status;
	}

	
	// - PUBLIC API --------------------------------------------------------------------------------
	
	@Override
	public final Bitmap getBitmap() {
		// The bitmap stays hidden while load has ready cleared during rendering, so draw never
		// uses a partly rendered bitmap.
		if (ready.get()) {
			return super.getBitmap();
		} else {
			return null;
		}
	}
	

	public final void setPriority(int pPriority) {
		priority = pPriority;
	}
	
	public void centerInBounds(Rect pClip) {
		ready.set(false);
		
		// Centres the dirty window on pClip, then clamps it into the page. For example, a 512-wide
		// window centred at x=100 on a 2000-wide page starts at -156 and is shifted to 0..512. If
		// the window is wider than the page, the right clamp runs last and left ends up negative.
		mDirty.offset(pClip.centerX() - mDirty.centerX(), pClip.centerY() - mDirty.centerY());
				
		if (mDirty.left < 0) {
			mDirty.offset(-mDirty.left, 0);			
		} 
		
		if (mDirty.right > mPageWidth) {
			mDirty.offset(mPageWidth - mDirty.right, 0);
		}
		
		if (mDirty.top < 0) {
			mDirty.offset(0, -mDirty.top);			
		} 
		 
		if (mDirty.bottom > mPageHeight) {
			mDirty.offset(0, mPageHeight - mDirty.bottom);
		}		
	}
	
	public boolean draw(Canvas pCanvas, Rect pClip, Paint pPaint) {					
		if (getBitmap() == null) {
			return false;
		} else {					
			// mBounds covers the whole bitmap, so the bitmap is scaled into pClip.
			pCanvas.drawBitmap(getBitmap(), mBounds, pClip, pPaint);
			return true;
		}
	}
	
	public boolean isReadyFor(Rect pClip) {
		// pClip is not consulted; readiness alone decides the answer.
		return ready.get();
	}
	
	
	// - PROTECTED METHODS -------------------------------------------------------------------------
	
	protected int getMemorySize() {
		if (mBitmap != null) {
			// A live bitmap counts at the manager's bytesPerPixel. Without one, the estimate
			// assumes 4 bytes per pixel, e.g. 256x256 gives 262144.
			return mBitmap.getWidth() * mBitmap.getHeight() * mTileManager.bytesPerPixel;
		} else if (mDirty != null) {
			// Guess size of tile
			return mDirty.width() * mDirty.height() * 4;
		} else {
			return 0;
		}
	}

	/*
	 * Renders the tile, or saves it to its file if one is set.
	 * Status codes: 0 ok, -1 cancelled, -2 no memory, -3 error
	 */
	protected synchronized int load() {
		int _code; 
		
		// A cancelled tile returns before rendering, whether or not it has a file.
		if (cancelled.get()) return -1;

		if (mFile != null) {//save bitmap
			return saveToFile();
		} else {
			//render bitmap
			ready.set(false);
			
			try {
				// A non-thumbnail tile whose listener has gone is dropped with -1, while a
				// thumbnail still renders so it can be stored.
				if (mListener.get() == null && !mIsThumb) {
					return -1;
				}
	
				// Registered as the current tile and put in the cache before rendering; on failure
				// the catch removes it from the cache again.
				if (mListener.get() != null) {
					mTileManager.currentTile = this;
					mTileManager.tileCache.put(key, this);
				}
	
				if (allocateBitmap()) {
					if (mTileManager.isRecent(mRawPageIdx)) {
						mPage.getDocument().addRecent(mRawPageIdx);						
					}
										
					mPage.getDocument().renderPage2(mRawPageIdx, mBitmap, mPageWidth, mPageHeight, mDirty.left, mDirty.top, mDirty.width(), mDirty.height());
										
					mBounds.set(0, 0, mDirty.width(), mDirty.height());
					ready.set(true);
																			
					RenderListener _callback = mListener.get();					
					if (_callback != null) {
						// The second argument is true only when the dirty region spans the whole
						// page. For example, a 512x512 region of a 1024x1024 page gives false.
						_callback.onPageRendered(this, mDirty.width() == mPageWidth && mDirty.height() == mPageHeight);
					}

					if (mIsThumb) {
						mTileManager.tileStore.saveThumbnail(mRawPageIdx, mBitmap);						
						// With no listener the bitmap is freed once it has been stored.
						if (mListener.get() == null) {
							recycleBitmap();
						}
					}
														
					_code = 0;
				} else {
					_code = -2;
				}
			} catch (Throwable e) {
				mTileManager.tileCache.remove(key);				
				_code = -3;
			}
		}
		
		return _code;
	}			

	protected boolean allocateBitmap() {
		// try to keep bitmap
		if (mBitmap != null && !mBitmap.isRecycled() && mBitmap.getWidth() == mDirty.width() && mBitmap.getHeight() == mDirty.height()) {
			allocated.set(true);
			return true;
		}
		
		try {
			mBitmap = Bitmap.createBitmap(mDirty.width(), mDirty.height(), Bitmap.Config.ARGB_8888);
			allocated.set(mBitmap != null);
			return mBitmap != null;
		} catch (OutOfMemoryError _e) {
			Log.e(mTileManager.logTag, "NO MEMORY FOR TILE: [" + mRawPageIdx + "," + mDirty.width() + "," + mDirty.height() + "]");
			allocated.set(false);
			return false;
		}
	}
	
	protected synchronized void recycleBitmap() {		
		// Clearing ready first stops getBitmap from returning a bitmap that is being recycled.
		ready.set(false);
		if (mBitmap != null) {
			mBitmap.recycle();
		}
		mBitmap = null;
	}

	public final int getPriority() {
		return priority;
	}	
	
	public final boolean isLoaded() {
		return ready.get();
	}


	/**
	 * @return the key
	 */
	protected final Long getKey() {
		return key;
	}
	
	public final void cancel() {
		cancelled.set(true);
	}

	protected final boolean loadFromCache() {
		// Only thumbnails present in the tile store are used.
		if (mIsThumb && mTileManager.tileStore.hasThumbnail(mRawPageIdx)) {			
			mBitmap = mTileManager.tileStore.loadThumbnail(mRawPageIdx);
			
			if (mBitmap == null) 
				return false;
			
			// A bitmap of exactly the page size is accepted. A different size is accepted only
			// when the page's document is null or a CachedPdfDocument, in which case the full-page
			// flag is always true. Otherwise the bitmap is recycled and false is returned.
			if (mBitmap.getWidth()==mPageWidth && mBitmap.getHeight()==mPageHeight) {				
				mBounds.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
				ready.set(true);
				RenderListener _callback = mListener.get();
				if (_callback != null) {
					// The tile enters the cache only when a listener is waiting for it.
					mTileManager.tileCache.put(key, this);
					_callback.onPageRendered(this, mDirty.width() == mPageWidth && mDirty.height() == mPageHeight);	
				}
				
				return true;
			} else {
				PdfDocument _doc = TileManager.pageAt(mRawPageIdx).getDocument();					
				if (_doc == null || _doc instanceof CachedPdfDocument) {
					mBounds.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
					ready.set(true);
					RenderListener _callback = mListener.get();
					if (_callback != null) {
						mTileManager.tileCache.put(key, this);
						_callback.onPageRendered(this, true);	
					}	
					return true;
				} 

				mBitmap.recycle();
				ready.set(false);
			}
		}		
		
		return false;
	}
	
	protected final boolean loadFromFile() {
		// mBounds takes the decoded size, so draw scales the whole image into the clip. A failed
		// decode clears ready and returns false.
		mBitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath());
		
		if (mBitmap != null) {
			mBounds.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			ready.set(true);
			RenderListener _callback = mListener.get();
			if (_callback != null) {
				mTileManager.tileCache.put(key, this);
				_callback.onPageRendered(this, true);	
			}
			return true;
		} else {
			ready.set(false);
		}
		
		return false;
	}
	
	public final boolean isFullSize() {
		// Oversized pages still count as full size, because their constructor reduced the page
		// size and the dirty region together.
		return mDirty.width()==mPageWidth && mDirty.height()==mPageHeight;
	}
	
	@Override
	public String toString() {
		return "Tile [mPrio=" + priority + ", mIsThumb=" + mIsThumb + ", mRawPageIdx=" + mRawPageIdx + ", mPageWidth=" + mPageWidth + ", mPageHeight=" + mPageHeight + "]";
	}
}
