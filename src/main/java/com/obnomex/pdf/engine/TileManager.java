/*
 * Schedules, caches and sizes page bitmaps for the PDF view. Request methods look a tile up in an
 * LRU cache by a packed key and, on a miss, create and queue it and return null, so results arrive
 * through the listener. Render-bound tiles go into a priority list served by the render thread
 * through enqueueTile and dequeueTile; stored thumbnails and file tiles go to the loader thread.
 * The constructor sets the compound sub-tile edge in PdfReader.cacheLimit and starts both threads,
 * so it needs the activity instance and its window.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES10;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.collection.LruCache;

import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.RenderListener;
import com.obnomex.pdf.ThumbnailCache;
import com.obnomex.pdf.ThumbnailListener;
import com.obnomex.resource.ResourceIds;

import java.io.File;
import java.util.ArrayList;

public class TileManager {
	
	public static final String logTag = TileManager.class.getSimpleName();
	
	protected File cacheDir;
	protected int cacheCapacity;
	protected int maxTextureSize;
	protected int largeTileSize;
    /**
     * The two most recently marked pages; recentSlot is the slot the next new page overwrites.
     */
    protected int[] recentPages = {-1, -1};
    protected int recentSlot = 0;
	protected int bytesPerPixel = 4;
    int [] maxTextureSizeOut = new int[1];
	
	protected LruCache<Long, Tile> tileCache;	
    protected DisplayMetrics displayMetrics = null;
    /**
     * Render queue shared with the render thread; only touched inside synchronized methods.
     */
    protected ArrayList<Tile> pendingTiles = new ArrayList<Tile>();


	protected RenderThread renderThread;
	protected LoaderThread loaderThread;
	protected ThumbnailCache tileStore;
	protected Tile currentTile;
	
	private float dpiScale;
	
	public TileManager(File cacheDir, int cacheCapacity, int largeTileSize) {
		// The cache must hold at least two full large tiles.
		if (largeTileSize > (cacheCapacity >> 1)) {
			throw new IllegalArgumentException("LargeTileSize too big: " + largeTileSize);
		}
        PdfReaderActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics = new DisplayMetrics());
        // The compound sub-tile edge is the shorter screen side, capped at 1024 pixels, and is
        // shared globally through PdfReader.cacheLimit.
        PdfReader.cacheLimit = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
		PdfReader.cacheLimit = Math.min(PdfReader.cacheLimit, 1024);
        Log.i(logTag, "Large Compund Tile Size: "+ PdfReader.cacheLimit);
		this.cacheCapacity = cacheCapacity;
		this.largeTileSize = largeTileSize;
		this.cacheDir = cacheDir;		
		this.tileStore = ThumbnailCache.open(cacheDir);
		// Capacity counts the same units as getMemorySize, which for a compound tile are bytes.
		tileCache = new TileLruCache(this, cacheCapacity);
		renderThread = new RenderThread(this);
		loaderThread = new LoaderThread(this);
	}

	// Scales the size down to the byte budget and to the maximum tile size, keeping the aspect ratio.
	Point fitTileSize(double width, double height, int maxBytes) {
		// Example at 4 bytes per pixel and a 4,000,000-byte limit: 2000 x 1000 needs 8,000,000
		// bytes, so side = sqrt(4,000,000 * 2000 / (4 * 1000)) ≈ 1414 and height ≈ 707, about
		// 4,000,000 bytes.
		if (width * height * bytesPerPixel > maxBytes) {
			double side = Math.sqrt(maxBytes * width / (bytesPerPixel * height));
			height = height * side / width;
			width = side;
		}
		// A square size is clamped by the first branch.
		if (width >= height && width > getMaxTileSize()) {
			height = height * getMaxTileSize() / width;
			width = getMaxTileSize();
		}
		if (height > width && height > getMaxTileSize()) {
			width = width * getMaxTileSize() / height;
			height = getMaxTileSize();
		}
		return new Point((int) Math.round(width), (int) Math.round(height));
	}

	static PageView pageAt(int pageNum) {
		return getPage(pageNum);
	}

	boolean exceedsTileLimits(int width, int height) {
		// True when the size needs more than one large tile's bytes or either side passes the
		// maximum tile size.
		return width * height * bytesPerPixel > largeTileSize || width > getMaxTileSize() || height > getMaxTileSize();
	}
	
	private static PageView getPage(int physicalPageNum) {
		try {
			PageView[] pageItems = PdfReaderActivity.getInstance().getPageItems();
			// Any failure, such as an index outside the page array, yields null.
			return pageItems[physicalPageNum];
		} catch (Throwable e) {
			return null;
		}
	}

	private void markRecent(int pageNum) {
		// Duplicates are ignored; otherwise the page replaces the older slot: marking 5, 7 and 9
		// from {-1, -1} leaves {9, 7}.
		if (recentPages[0] == pageNum || recentPages[1] == pageNum)
			/* Ignore */;
		else {
			recentPages[recentSlot] = pageNum;
			recentSlot = recentSlot ^ 1;
		}
	}

	public final float computeScale(float width, float height, float maxScale) {
		// The square root is the width whose area at this aspect fits the byte budget, doubled for
		// landscape; dividing by width turns it into a scale capped at maxScale. Example: 600 x
		// 800 with 4,800,000 bytes gives sqrt(4,800,000 * 600 / 3200) ≈ 949, so scale ≈ 1.58.
		float scale = (width > height) ?
				(float)Math.sqrt((largeTileSize << 1) * width / (bytesPerPixel * height)) :
					(float)Math.sqrt(largeTileSize * width / (float)(bytesPerPixel * height));
		scale = Math.min(scale/width, maxScale);
		return scale;
	}
	
	
	public final int getMaxTileSize() {
		// A queried texture size above 1 is kept and returned on later calls; otherwise everything
		// below runs again on each call.
		if (maxTextureSize > 1)
			return maxTextureSize;

        PdfReaderActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics = new DisplayMetrics());
		dpiScale = displayMetrics.xdpi * PdfReaderActivity.getInstance().getResources().getInteger(ResourceIds.dpiFactor);
		int maxDimension = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
		// The screen limit is 1.5 times the longer side; above 3072 it becomes 3072 when both
		// sides are under 3072, else the longer side plus a sixteenth: 1080 x 2400 gives 3600, so
		// 3072, and 1600 x 3200 gives 3200 + 200 = 3400.
		int l = maxDimension + (maxDimension >> 1);
		if (l > 3072) {
	        if (3072 > displayMetrics.widthPixels && 3072 > displayMetrics.heightPixels) {
	        	l = 3072;
	        } else {
    			maxDimension = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
    			maxDimension += maxDimension >> 4;
    			l = maxDimension;
	        }
		}
        if (Build.VERSION.SDK_INT >= 13) {
            // query for max texture size
            try {
                // glGetIntegerv needs a current GL context; when it reports nothing above 0 or
                // throws, the screen limit is returned instead.
                GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSizeOut, 0);
                maxTextureSize = maxTextureSizeOut[0];
                if (maxTextureSize > 0) {
                    // check maximum size to not exceeding the limit
                    if (maxTextureSize > l && maxTextureSize > 2048) maxTextureSize = l;
                    return maxTextureSize;
                }
            } catch (Throwable t) {
                Log.e(logTag, "Failed to get GL_MAX_TEXTURE_SIZE", t);
            }
        }
		return l;
	}
	
	/**
	 * Returns the cached thumbnail or null; on a miss the tile goes to the loader thread when a
	 * stored thumbnail exists, else to the render queue.
	 */
	public final Tile requestThumbTile(int pageNum, RenderListener listener) {
		try {
			PageView pageView = getPage(pageNum);
			if (pageView == null)
				return null;
			
			// Thumbnail width comes from the page gap sizes, chosen by page orientation.
			int width = (pageView.isPortrait() ? PdfReaderActivity.getInstance().getMinPageGap() : PdfReaderActivity.getInstance().getMaxPageGap());
			int height = PdfReaderActivity.getInstance().getPageGapLarge();
			Long key = makeKey(pageNum, Tile.THUMBNAIL, width, height);
			Tile tile = tileCache.get(key);
			if (tile != null) {
				// Cache Hit
				return tile;
			} else {
				tile = new Tile(this, Tile.THUMBNAIL, pageNum, width, height, null, true, listener);
				if (tileStore.hasThumbnail(pageNum)) {
					// Stored thumbnail, load it on the loader thread
					loaderThread.enqueueTile(tile);
				} else {
					enqueueTile(tile);
				}
			}
		} catch (Throwable t) {
			Log.e(logTag, "requestThumbTile", t);
		}
		return null;
	}	
	
	public final Tile requestLargePageTile(int pageNum, boolean markAsRecent, int bufferWidth, int bufferHeight, Rect viewBounds, RenderListener listener) {
		try {
			Long key = makeKey(pageNum, Tile.LARGE, bufferWidth, bufferHeight);
			Tile tile = tileCache.get(key);
			// A null listener only looks in the cache and never starts rendering.
			if(listener==null) {
				return tile;
			} else if (tile != null) {
				// Cache Hit
				return tile;
			} else {
				if (markAsRecent)
					markRecent(pageNum);
				// The CompoundTile's key maps COMPOUND to LARGE, matching the lookup above.
				tile = new CompoundTile(this, Tile.COMPOUND, pageNum, bufferWidth, bufferHeight, viewBounds, false, listener);
				enqueueTile(tile);
			}
		} catch (Throwable t) {
			Log.e(logTag, "requestLargePageTile", t);
		}
		return null;
	}
	
	public final Tile requestFitPageTile(int pageNum, boolean markAsRecent, 
			boolean synchronous, int width, int height, RenderListener listener) {
		try {
			// P_FIT and FITSYNCED share one key, so either request finds a tile cached by the
			// other.
			Long key = makeKey(pageNum, (synchronous ? Tile.FITSYNCED : Tile.P_FIT), width, height);
			Tile tile = tileCache.get(key);
			if(listener==null) {
				return tile;
			} else if (tile != null) {
				// Cache Hit
				return tile;
			} else {
				if (markAsRecent)
					markRecent(pageNum);
				tile = new Tile(this, (synchronous ? Tile.FITSYNCED : Tile.P_FIT), pageNum, width, height, null, false, listener);
				enqueueTile(tile);
			}
		} catch (Throwable t) {
			Log.e(logTag, "requestFitPageTile", t);
		}
		return null;
	}

	public final Tile requestFileTile(File file, int pageNum, int width, int height, RenderListener listener) {
		Long key = makeFileKey(file.getAbsolutePath(), width, height);
		Tile tile = tileCache.get(key);
		if(listener==null) {
			return tile;
		} else if (tile != null) {
			// Cache Hit
			return tile;
		} else {
			// F_FIT priority makes the loader thread read this tile from the file instead of the
			// page store.
			tile = new Tile(this, Tile.F_FIT, pageNum, width, height, file, listener);
			loaderThread.enqueueTile(tile);
		}
		return null;
	}	
	
	public final void saveTile(int pageNum, int bufferWidth, int bufferHeight, 
			File tileFile, Bitmap.CompressFormat format, int quality, 
			ThumbnailListener listener) {
		// Oversized saves are scaled to fit largeTileSize at the same aspect: 3000 x 2000 at 4
		// bytes per pixel with 8,000,000 bytes gives sqrt(8,000,000 * 3000 / 8000) ≈ 1732 wide and
		// 1732 * 2000 / 3000 ≈ 1155 high.
		if (bufferWidth * bufferHeight * bytesPerPixel > largeTileSize) {
			if ((double) bufferWidth * bufferHeight * bytesPerPixel > largeTileSize) {
				// Scale down to largeTileSize
				double largeTileSection = Math.sqrt((double) largeTileSize * bufferWidth / ((double) bytesPerPixel * bufferHeight));
				
				double newBW = largeTileSection;
				double newBH = largeTileSection * bufferHeight / (double)bufferWidth;
				
				bufferWidth = (int)Math.round(newBW);
				bufferHeight = (int)Math.round(newBH);
			}
		}
		Tile tile = new Tile(this, Tile.SAVE, pageNum, bufferWidth, bufferHeight, tileFile, format, quality, listener);
		enqueueTile(tile);
	}

	public final void resubmitTile(Tile tile) {
		// Clearing ready first means a CompoundTile's isReadyFor checks its tiles again instead of
		// answering true at once.
		tile.ready.set(false);
		enqueueTile(tile);
		renderThread.wakeUp();
	}
	
	/**
	 * Packs the page in bits 0-15, height in 16-31, width in 32-47 and mode from bit 48; fields
	 * stay apart only while each value fits in 16 bits. Example: page 3 at 800 x 600 is (mode <<
	 * 48) | (800 << 32) | (600 << 16) | 3.
	 */
	protected static Long makeKey(long pageNum, long mode, long width, long height) {
		long k = pageNum;
		mode = (mode == Tile.P_FIT) ? Tile.FITSYNCED : mode;
		mode = (mode == Tile.COMPOUND) ? Tile.LARGE : mode;
		k |= (mode << 48) | (width << 32) | (height << 16);
		return k;
	}
	
	protected static Long makeFileKey(String path, long width, long height) {
		// Path hash goes in the upper 32 bits, width from bit 16 and height in the low 16; paths
		// with equal hash codes and equal sizes share a key.
		long k = ((long)path.hashCode()) << 32;
		k |= (width << 16) | height;
		return k;
	}
	
	protected final boolean isRecent(int pageNum) {
		return (recentPages[0] == pageNum || recentPages[1] == pageNum);
	}
	
	/**
	 * Empties the render queue, then requests every page thumbnail from last to first; since
	 * enqueueTile puts a new tile ahead of equal priorities, the queued thumbnails end up ordered
	 * from page 0.
	 */
	public final synchronized void cancelAllPages() {
		pendingTiles.clear();
		PageView[] pageItems = PdfReaderActivity.getInstance().getPageItems();
		for (int i = pageItems.length-1; i >= 0; i--) {
			requestThumbTile(i, null);
		}
	}
	
    //----------------------------------------------------------------------------------
    //---  Queue Management
    //----------------------------------------------------------------------------------		

    protected final synchronized void enqueueTile(Tile tile) {
	    // A pending tile with the same key is replaced, so each key is queued at most once.
	    for (int i = 0; i < pendingTiles.size(); i++) {
	    	if (pendingTiles.get(i).getKey().equals(tile.getKey())) {
	    		pendingTiles.remove(i);
	    		break;
	    	}
	    }
    	// The tile goes before the first entry of equal or lower priority, so among equal
    	// priorities the newest is served first.
    	for (int i = 0; i < pendingTiles.size(); i++) {
	    	if (tile.getPriority() >= pendingTiles.get(i).getPriority()) {
	    		// Insert into priority queue.
	    		pendingTiles.add(i, tile);
	    		renderThread.wakeUp();
	    		return;
	    	}
	    }
    	pendingTiles.add(tile);
    	renderThread.wakeUp();
    }
    
    protected final synchronized Tile dequeueTile() {
    	if (pendingTiles.isEmpty())
    		return null;
    	
    	// The strict comparison keeps the earliest entry on ties, which is the newest one of that
    	// priority.
    	int p = pendingTiles.get(0).getPriority();
    	int idx = 0;
	    for (int i = 0; i < pendingTiles.size(); i++) {
	    	int pp = pendingTiles.get(i).getPriority();
	    	if (pp > p) {
	    		p = pp;
	    		idx = i;
	    	}
	    }
    	return pendingTiles.remove(idx);
    }	
}
