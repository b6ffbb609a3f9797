/*
 * Renders one page at a large size as a grid of sub-bitmaps no wider or taller than
 * PdfReader.cacheLimit, so a page larger than one bitmap can still be drawn. The constructor lays
 * out the grid, and centerInBounds marks the tiles that meet the visible rectangle, plus
 * neighbours that fit a memory budget, which sets mBounds. load, run by the render thread,
 * allocates bitmaps for the marked tiles and renders the visible ones first. It then returns 1 so
 * it is requeued at lower priority before rendering the rest. visibleRect is shared with
 * isReadyFor, which can replace it while load runs and so makes load restart its pass.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.RenderListener;

import java.util.ArrayList;

public final class CompoundTile extends Tile
{
	final TileManager owner;
	
	/**
	 * The four grids are all indexed [row][col] with the same dimensions; draw paints a tile only
	 * when it has a bitmap and its rendered flag is set.
	 */
	protected Rect[][] tileRects;
	protected Bitmap[][] tileBitmaps;
	protected boolean[][] tileRendered;
	protected boolean[][] tileVisible;
	/**
	 * Scratch rectangle reused by draw for each bitmap's source area.
	 */
	protected Rect srcRect = new Rect();
	/**
	 * Latest rectangle the caller asked to see; load compares it with a snapshot to notice a
	 * change during rendering.
	 */
	protected Rect visibleRect = new Rect();
	protected RectF boundsF = new RectF();
	/**
	 * Bytes for the whole grid when fully allocated; getMemorySize reports at most largeTileSize
	 * of it to the cache.
	 */
	protected int totalBytes = 0;
	
	protected CompoundTile(TileManager owner, int priority, int pageNum, int bufferWidth, int bufferHeight, Rect bounds, boolean shared, RenderListener listener) {
		super(owner, pageNum, listener, false);
		
		this.owner = owner;
		// Every compound tile starts at COMPOUND priority; load lowers it to LARGE once the
		// visible tiles are done.
		this.priority = Tile.COMPOUND;
		this.mPageWidth = bufferWidth;
		this.mPageHeight = bufferHeight;
		int bsize = PdfReader.cacheLimit;
		// Column and row counts are ceiling divisions by the sub-tile edge: a 2500-pixel width
		// with a 1024 edge gives 2 plus 1, so 3 columns.
		int wf = this.mPageWidth / bsize + ((this.mPageWidth % bsize) > 0 ? 1 : 0);
		int hf = this.mPageHeight / bsize + ((this.mPageHeight % bsize) > 0 ? 1 : 0);
		int tileW = bufferWidth / wf;
		int tileH = bufferHeight / hf;
		int lastCol = wf - 1;
		int lastRow = hf - 1;
		// The last column and row absorb the division remainder: 2500 / 3 gives 833-pixel columns
		// and a last column of 2500 - 2 * 833 = 834.
		int lastWidth = bufferWidth - (lastCol * (tileW));
		int lastHeight = bufferHeight - (lastRow * (tileH));
		tileRects = new Rect[hf][wf];
		tileVisible = new boolean[hf][wf];
		tileRendered = new boolean[hf][wf];
		tileBitmaps = new Bitmap[hf][wf];
		
		for (int row = 0; row < hf; row++) {
			for (int col = 0; col < wf; col++) {
				int x = col * tileW;
				int y = row * tileH;
				Rect tileBounds = new Rect(x, y, x + tileW, y + tileH);
				if (col == lastCol)
					tileBounds.right = tileBounds.left + lastWidth;
				if (row == lastRow)
					tileBounds.bottom = tileBounds.top + lastHeight;
				tileRects[row][col] = tileBounds;
				tileRendered[row][col] = false;
				totalBytes += tileBounds.width() * tileBounds.height() * owner.bytesPerPixel;
			}
		}
		
		centerInBounds(bounds);
		
		// makeKey folds COMPOUND into LARGE, so requestLargePageTile finds this tile with a LARGE
		// key.
		key = TileManager.makeKey(pageNum, Tile.COMPOUND, bufferWidth, bufferHeight);
	}
	
	@Override
	public final void centerInBounds(Rect bounds) {
		// Clearing allocated makes the next load fetch bitmaps for the new visible set; a load
		// already rendering sees the flag and returns 1 to be requeued.
		allocated.set(false);
		setPriority(Tile.COMPOUND);
		
		visibleRect.set(bounds);
		ready.set(false);
		
		// Memory budget in bytes for the chosen tiles, doubled for landscape pages in the same way
		// as computeScale.
		int tileSize = (mPageWidth > mPageHeight) ? (owner.largeTileSize << 1) : owner.largeTileSize;
		
		// These last-index defaults stand when no tile meets bounds, so the range then covers the
		// whole grid.
		int visCol2 = tileRects[0].length - 1;
		int visRow2 = tileRects.length - 1;
		int maxRight = Integer.MIN_VALUE;
		int maxBottom = Integer.MIN_VALUE;
		int minLeft = Integer.MAX_VALUE;
		int minTop = Integer.MAX_VALUE;
		int visCol1 = 0;
		int visRow1 = 0;
		for (int row = 0; row < tileRects.length; row++) {
			for (int col = 0; col < tileRects[row].length; col++) {
				Rect tileBounds = tileRects[row][col];
				if (Rect.intersects(tileBounds, bounds)) {
					
					tileVisible[row][col] = true;
					// Every intersecting tile is charged to the budget, which may go negative; the
					// range tracked below is the smallest block of tiles holding all of them.
					tileSize -= tileBounds.width() * tileBounds.height() * owner.bytesPerPixel;
					
					if (tileBounds.left < minLeft) {
						minLeft = tileBounds.left;
						visCol1 = col;
					}
					if (tileBounds.top < minTop) {
						minTop = tileBounds.top;
						visRow1 = row;
					}
					if (tileBounds.right > maxRight) {
						maxRight = tileBounds.right;
						visCol2 = col;
					}
					if (tileBounds.bottom > maxBottom) {
						maxBottom = tileBounds.bottom;
						visRow2 = row;
					}
				} else {
					// A tile outside bounds loses its rendered flag, so if the growth below takes
					// it back in, load renders it again.
					tileVisible[row][col] = false;
					tileRendered[row][col] = false;
				}
			}
		}	

		// Grow the visible area by adjacent rows and columns while the memory budget allows.
		for (int flags = 0; flags != 15 && tileSize > PdfReader.cacheLimit * PdfReader.cacheLimit * owner.bytesPerPixel;) {
			// Each pass adds at most one row below, one above, one column right and one left, in
			// that order, checking the budget between steps; flags gets bit 1, 2, 4 or 8 for each
			// side at the page edge, and 15 means all four are reached.
			if (visRow2 < tileRects.length - 1) {
				// Explore Below Adjacents.
				int row = visRow2 + 1;
				for (int col = visCol1; col <= visCol2; col++) {
					Rect tileBounds = tileRects[row][col];
					tileVisible[row][col] = true;
					tileSize -= tileBounds.width() * tileBounds.height() * owner.bytesPerPixel;
				}
				visRow2 = row;
			} else {
				// Border of entire page reached.
				flags = flags | 1;
			}
			// Growth stops once less than one full sub-tile of budget remains: with cacheLimit
			// 1024 and 4 bytes per pixel that is 1024 * 1024 * 4 = 4,194,304 bytes.
			if (tileSize < PdfReader.cacheLimit * PdfReader.cacheLimit * owner.bytesPerPixel)
				break;
			if (visRow1 > 0) {
				// Explore Top Adjacents.
				int row = visRow1 - 1;
				for (int col = visCol1; col <= visCol2; col++) {
					Rect tileBounds = tileRects[row][col];
					tileVisible[row][col] = true;
					tileSize -= tileBounds.width() * tileBounds.height() * owner.bytesPerPixel;
				}
				visRow1 = row;
			} else {
				// Border of entire page reached.
				flags = flags | 2;
			}
			if (tileSize < PdfReader.cacheLimit * PdfReader.cacheLimit * owner.bytesPerPixel)
				break;
			if (visCol2 < tileRects[0].length - 1) {
				// Explore Right Adjacents
				int col = visCol2 + 1;
				for (int row = visRow1; row <= visRow2; row++) {
					Rect tileBounds = tileRects[row][col];
					tileVisible[row][col] = true;
					tileSize -= tileBounds.width() * tileBounds.height() * owner.bytesPerPixel;
				}
				visCol2 = col;
			} else {
				// Border of entire page reached.
				flags = flags | 4;
			}
			if (tileSize < PdfReader.cacheLimit * PdfReader.cacheLimit * owner.bytesPerPixel)
				break;
			if (visCol1 > 0) {
				// Explore Left Adjacents.
				int col = visCol1 - 1;
				for (int row = visRow1; row <= visRow2; row++) {
					Rect tileBounds = tileRects[row][col];
					tileVisible[row][col] = true;
					tileSize -= tileBounds.width() * tileBounds.height() * owner.bytesPerPixel;
				}
				visCol1 = col;
			} else {
				// Border of entire page reached.
				flags = flags | 8;
			}
		}
		
		// mBounds becomes the union of the chosen block, from the top-left tile's corner to the
		// bottom-right tile's corner.
		this.mBounds.set(
				tileRects[visRow1][visCol1].left, 
				tileRects[visRow1][visCol1].top, 
				tileRects[visRow2][visCol2].right, 
				tileRects[visRow2][visCol2].bottom);
		
		mDirty.set(this.mBounds);
	}
	
	/**
	 * Draws only tiles that have both a bitmap and a rendered flag, stretching each bitmap's full
	 * area onto its tile rectangle; unrendered tiles leave the canvas as it was.
	 */
	@Override
	public final boolean draw(Canvas canvas, Rect bounds, Paint paint) {
		for (int row = 0; row < tileRects.length; row++) {
			for (int col = 0; col < tileRects[row].length; col++) {
				if (tileBitmaps[row][col] == null || !tileRendered[row][col])
					continue;
				
				Rect tileBounds = tileRects[row][col];
				srcRect.set(0, 0, tileBitmaps[row][col].getWidth(), tileBitmaps[row][col].getHeight());
				canvas.drawBitmap(tileBitmaps[row][col], srcRect, tileBounds, paint);
			}
		}
		return true;
	}
	
	/**
	 * Answers whether every tile meeting bounds is rendered. A new bounds replaces visibleRect and
	 * resets the priority to COMPOUND, so the next load renders the newly visible tiles first and
	 * a running load restarts its pass.
	 */
	@Override
	public final boolean isReadyFor(Rect bounds) {
		if (ready.get())
			return true;
		if (!bounds.equals(visibleRect)) {
			visibleRect.set(bounds);
			setPriority(Tile.COMPOUND);
		}
		for (int row = 0; row < tileRects.length; row++) {
			for (int col = 0; col < tileRects[row].length; col++) {
				Rect tileBounds = tileRects[row][col];
				if (Rect.intersects(tileBounds, bounds) && !tileRendered[row][col])
					return false;
			}
		}
		return true;
	}	
	
	/**
	 * The cache is charged at most largeTileSize for this tile, even when the full grid would take
	 * more bytes.
	 */
	@Override
	protected final int getMemorySize() {
		return totalBytes > owner.largeTileSize ? owner.largeTileSize : totalBytes;
	}
	
	/**
	 * Return codes: -1 cancelled, -2 bitmap allocation failed, 1 requeue, 0 all allocated tiles
	 * rendered for an unchanged visibleRect, -3 any thrown error. Synchronized with recycleBitmap,
	 * so bitmaps are not recycled while being rendered into.
	 */
	@Override
	protected final synchronized int load() {
		if (cancelled.get())
			return -1;

		try {
			// A tile with a listener puts itself in the cache on its first load and becomes the
			// owner's current tile.
			if (mListener.get() != null) {
				if (owner.tileCache.get(key) == null)
				{  
					owner.currentTile = this;
					owner.tileCache.put(key, this);
				}
			}
			if (!allocated.get() && !allocateBitmap())
				return -2;
			
			if (owner.isRecent(mRawPageIdx))
				mPage.getDocument().addRecent(mRawPageIdx);
			
			Rect originalBounds = new Rect();
			while (true) {
				// Works on a snapshot, since isReadyFor may replace visibleRect from another
				// thread during rendering.
				originalBounds.set(visibleRect);
				
				for (int row = 0; row < tileBitmaps.length; row++) {
					if (cancelled.get())
						break;
					for (int col = 0; col < tileBitmaps[row].length; col++) {
						if (cancelled.get())
							break;
						Rect tileBounds = tileRects[row][col];
						if (tileBitmaps[row][col] != null) {
							if (tileRendered[row][col])
								continue;
							// First pass: only allocated tiles meeting the snapshot are rendered,
							// and the listener is told after each one.
							if (Rect.intersects(originalBounds, tileBounds)) {
								mPage.getDocument().renderPage2(mRawPageIdx, tileBitmaps[row][col], 
										mPageWidth, mPageHeight, tileBounds.left, tileBounds.top, 
										tileBounds.width(), tileBounds.height());

								// centerInBounds clears allocated when the visible set changes;
								// returning 1 makes the render thread requeue this tile, and the
								// next load reallocates.
								if (!allocated.get())
									return 1;

								tileRendered[row][col] = true;
								RenderListener listener = this.mListener.get();
								if (listener != null) {
									// Could be at any resolution between fit and original
									listener.onPageRendered(this, mBounds.width() == mPageWidth && mBounds.height() == mPageHeight);
								}
							}
						}
					}
				}
				
				// If intersect rect not complete render prior to starting adjacents,
				// leave the adjacents on the task queue.
				if (getPriority() == Tile.COMPOUND) {
					// After the first pass the tile drops to LARGE and returns 1, so it goes back
					// in the queue behind higher priorities; RenderThread also cancels LARGE tiles
					// whose page is no longer visible.
					setPriority(Tile.LARGE);
					return 1;
				}				

				// Now do area bounds rect.
				for (int row = 0; row < tileBitmaps.length; row++) {
					// Second pass renders every other allocated tile, including off-screen
					// neighbours, and stops early once visibleRect changes.
					if (cancelled.get() || !originalBounds.equals(visibleRect))
						break;
					for (int col = 0; col < tileBitmaps[row].length; col++) {
						if (cancelled.get() || !originalBounds.equals(visibleRect))
							break;
						if (tileBitmaps[row][col] == null || tileRendered[row][col])
							continue;
						Rect tileBounds = tileRects[row][col];

						mPage.getDocument().renderPage2(mRawPageIdx, tileBitmaps[row][col], 
								mPageWidth, mPageHeight, tileBounds.left, tileBounds.top, 
								tileBounds.width(), tileBounds.height());

						if (!allocated.get())
							return 1;

						tileRendered[row][col] = true;
					}
				}
				
				// If visibleRect changed during either pass, the outer loop repeats with a new
				// snapshot; only an unchanged rectangle marks the tile ready.
				if (originalBounds.equals(visibleRect)) {
					ready.set(true);
					if (mListener.get() != null)
						mListener.get().onPageRendered(this, mBounds.width() == mPageWidth && mBounds.height() == mPageHeight);					
					ready.set(true);
					break;
				}
			}
			return 0;		
		} catch (Throwable t) {
			Log.e(TileManager.logTag, "CompoundTile Render Error", t);
			return -3;
		}
	}
	
	/**
	 * Bitmaps of tiles no longer visible go to visible tiles that lack one when width and height
	 * match exactly; unmatched ones are recycled, and the remaining visible tiles get new
	 * ARGB_8888 bitmaps. On OutOfMemoryError it returns false with allocated cleared, and bitmaps
	 * created before the error stay in place.
	 */
	@Override
	protected final boolean allocateBitmap() {
		try {
			ArrayList<Bitmap> availableBitmaps = new ArrayList<Bitmap>();
			for (int row = 0; row < tileBitmaps.length; row++) {
				for (int col = 0; col < tileBitmaps[row].length; col++) {
					if (tileBitmaps[row][col] != null && !tileVisible[row][col]) {
						availableBitmaps.add(tileBitmaps[row][col]);
						tileBitmaps[row][col] = null;
					}
				}
			}
			if (availableBitmaps.size() > 0) {
				for (int row = 0; row < tileBitmaps.length; row++) {
					for (int col = 0; col < tileBitmaps[row].length; col++) {
						if (!tileVisible[row][col] || tileBitmaps[row][col] != null)
							continue;
						// Each spare bitmap is handed out at most once: it is removed from the
						// list as soon as it is matched.
						for (int b = 0; b < availableBitmaps.size(); b++) {
							Bitmap bmap = availableBitmaps.get(b);
							if (bmap.getWidth() == tileRects[row][col].width()
									&& bmap.getHeight() == tileRects[row][col].height()) {
								tileBitmaps[row][col] = bmap;
								availableBitmaps.remove(b);
								break;
							}
						}
					}
				}
				
				for (int b = 0; b < availableBitmaps.size(); b++) {
					availableBitmaps.get(b).recycle();
				}
				availableBitmaps.clear();				
			}
			
			for (int row = 0; row < tileBitmaps.length; row++) {
				for (int col = 0; col < tileBitmaps[row].length; col++) {
					if (!tileVisible[row][col] || tileBitmaps[row][col] != null)
						continue;
					tileBitmaps[row][col] =
							Bitmap.createBitmap(tileRects[row][col].width(),
							tileRects[row][col].height(),
							Bitmap.Config.ARGB_8888);
				}
			}
			
			allocated.set(true);			
			return true;
		} catch (OutOfMemoryError e) {
			Log.e(TileManager.logTag, "NO MEMORY FOR TILE: [" + 
					mRawPageIdx + "," + mBounds.width() + "," + mBounds.height() + "]");
			allocated.set(false);
			return false;
		}
	}
	
	/**
	 * Recycles and drops every tile bitmap and clears ready; because it is synchronized with load,
	 * it waits for a render in progress to return.
	 */
	@Override
	protected final synchronized void recycleBitmap() {
		ready.set(false);
		if (tileBitmaps == null)
			return;
		for (int row = 0; row < tileBitmaps.length; row++) {
			for (int col = 0; col < tileBitmaps[row].length; col++) {
				if (tileBitmaps[row][col] != null) {
					tileBitmaps[row][col].recycle();
					tileBitmaps[row][col] = null;
				}
			}
		}
	}	
}
