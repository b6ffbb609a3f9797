package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.p4p.media.ArticleHtmlMedia;
import com.obnomex.p4p.media.ArticleJsonMedia;
import com.obnomex.p4p.media.BlackBoxMedia;
import com.obnomex.p4p.media.EmbeddedGalleryMedia;
import com.obnomex.p4p.media.IconOverlay;
import com.obnomex.p4p.media.Media;
import com.obnomex.p4p.media.MediaCache;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.search.SearchResultsAdapter;
import com.obnomex.res.Drawables;

import java.util.List;

public class PageView {

	private static final String TAG = PageView.class.getSimpleName();
	
	protected int pageIndex;
	protected int baseWidth;
	protected int baseHeight;
	protected int width;
	protected int height;
	protected float scaledWidth;
	protected float scaledHeight;
	protected int[] logicalPageNumbers;
	protected int[] logicalPageIndexes;
	protected Rect pageRect = new Rect();
	protected RectF pageRectF = new RectF();
	protected float zoom = 1;
	protected boolean highQuality = false;
	protected Rect zoomRect = new Rect();
	protected RectF zoomRectF = new RectF();
	
	protected Paint selectedPaint;
	protected Paint bitmapPaint;	
	protected Paint outlinePaint = new Paint();
	protected static Paint placeholderPaint;
	
	protected CachedPdfDocument cachedDocument;
	protected PdfDocument document = null;
	protected Rect clipRect = new Rect();

	static {
		placeholderPaint = new Paint();
		placeholderPaint.setColor(Color.GRAY);
		placeholderPaint.setStyle(Paint.Style.FILL);
	}
	
    /**
     * Only one of document and cachedDocument is set; getDocument picks whichever is present.
     */
    public PageView(PdfDocument document, int pageIdx, int pdfWidth, int pdfHeight) {
		this.document = document;
		this.pageIndex = pageIdx;
		this.baseWidth = pdfWidth;
		this.baseHeight = pdfHeight;
		this.selectedPaint = new Paint();
		this.selectedPaint.setAntiAlias(false);
		this.bitmapPaint = new Paint();
		this.bitmapPaint.setAntiAlias(false);
		this.bitmapPaint.setFilterBitmap(true);
	}

	public PageView(CachedPdfDocument document, int pageIdx, int pdfWidth, int pdfHeight) {
		this.cachedDocument = document;
		this.pageIndex = pageIdx;
		this.baseWidth = pdfWidth;
		this.baseHeight = pdfHeight;
		this.selectedPaint = new Paint();
		this.selectedPaint.setAntiAlias(false);
		this.bitmapPaint = new Paint();
		this.bitmapPaint.setAntiAlias(false);
		this.bitmapPaint.setFilterBitmap(true);
	}

	private void updateRects() {
		pageRectF.left = 0f;
		pageRectF.top = 0f;
		pageRectF.right = scaledWidth;
		pageRectF.bottom = scaledHeight;
		pageRect.left = 0;
		pageRect.top = 0;
		pageRect.right = width;
		pageRect.bottom = height;
	}

    // Set the width of this page (keeping aspect ratio)
    public final int setWidth(int input) {
    	// Integer division truncates: base 600x800 and width 301 give height 401, while
    	// scaledHeight keeps 401.33.
    	height = (input * baseHeight / baseWidth);
    	// The float height stays exact so zoomed rects do not accumulate the rounding of the
    	// integer height.
    	scaledHeight = (scaledWidth = input) * baseHeight / baseWidth;
    	width = input;
    	// Update canvas rects!
    	updateRects();
    	return height;
    }
    
    // Set the height of this page (keeping aspect ratio)
    public final int setHeight(int input) {
    	width = (input * baseWidth / baseHeight);
    	scaledWidth = (scaledHeight = input) * baseWidth / baseHeight;
    	height = input;
    	// Update canvas rects!
    	updateRects();
    	return width;
    }
    
    public final void setLogicalPageNumbers(int[] logicalPageNumbers) {
		this.logicalPageNumbers = logicalPageNumbers;
	}

	public final void setLogicalPageIndexes(int[] logicalPageIndexes) {
		this.logicalPageIndexes = logicalPageIndexes;
	}

    public final void setZoom(float zoom, boolean highQuality) {
		this.highQuality = highQuality;
		this.zoom = zoom;
		// Zoom below 1 is clamped to 1, so the zoom rect is never smaller than the page rect.
		if (zoom <= 1f) {
			this.zoom = 1f;
			this.zoomRect.set(pageRect);
			this.zoomRectF.set(pageRectF);
		} else {
			this.zoomRectF.left = pageRectF.left * zoom;
			this.zoomRectF.top = pageRectF.top * zoom;
			this.zoomRectF.right = pageRectF.right * zoom;
			this.zoomRectF.bottom = pageRectF.bottom * zoom;
			// Flooring means a zoomed page 100.9 wide gives an integer rect 100 wide.
			this.zoomRect.left = (int) Math.floor(zoomRectF.left);
			this.zoomRect.top = (int) Math.floor(zoomRectF.top);
			this.zoomRect.right = (int) Math.floor(zoomRectF.right);
			this.zoomRect.bottom = (int) Math.floor(zoomRectF.bottom);
		}
	}
    
    // Draws the page tiles, the media items and the search highlight
    public final void draw(Canvas canvas, PdfView pdfView, boolean allowFull, boolean allowDegrade, boolean isSelectedPage) {
    	// Various tiles we might use
    	TileManager tm = pdfView.getLayoutHelper();
    	Tile fpTile,ptTile,mrTile;
		ptTile = tm.requestThumbTile(pageIndex, pdfView);
		fpTile = tm.requestFitPageTile(pageIndex, allowDegrade, allowFull, pageRect.width(), pageRect.height(), pdfView);
		
		// Draw only what we can see
		canvas.getClipBounds(clipRect);
		
		Paint paint = isSelectedPage ? selectedPaint : bitmapPaint;
		
		if(clipRect.intersect(zoomRect) == false) {
			return;
		}
		
		// A large tile is used only when full quality is allowed, the page is zoomed and high
		// quality was requested.
		if(allowFull && zoom > 1f && highQuality) {
			// Try using a zoom tile
			mrTile = tm.requestLargePageTile(pageIndex, allowDegrade, zoomRect.width(), zoomRect.height(), clipRect, pdfView);
			if(mrTile != null && mrTile.getBounds().contains(clipRect)) {
				// The mr tile actually contains the clipRect we need.
				if(false==mrTile.isReadyFor(clipRect)) {
					// The tile is not yet good enough, place a lower res tile
					if(fpTile != null && fpTile.getBitmap() != null) {
						// Use the fpTile
						fpTile.draw(canvas, zoomRect, paint);
					} else if(ptTile != null && ptTile.getBitmap() != null) {
						// Use the ptTile
						ptTile.draw(canvas, zoomRect, paint);
					}
				}
				// The large tile is drawn over the lower-resolution fallback, so an unfinished
				// tile still shows something underneath.
				mrTile.draw(canvas, mrTile.getBounds(), paint);
			} else {
				// Resubmitting is deferred while scrolling or flinging so tiles are not requested
				// for positions that keep changing.
				if(mrTile != null && false == pdfView.isScrolling() && false == pdfView.isFlinging()) {
					// The mrTile needs to be resubmitted for full quality
					mrTile.centerInBounds(clipRect);
					tm.resubmitTile(mrTile);
				}
				// The current tile is NULL or we are still scrolling, just draw the FPTILE or PTTILE, whichever is available.
				if(fpTile != null && fpTile.getBitmap() != null) {
					// use the fptile, resize to fill
					fpTile.draw(canvas, zoomRect, paint);
				} else if(ptTile != null && ptTile.getBitmap() != null) {
					// use the pttile, resize either way to fill
					ptTile.draw(canvas, zoomRect, paint);
				}
			}
		} else if(zoom > 1f) {
			// No mr involved, just use fptile.. fill to zoomRect size..
			if(!allowFull || fpTile == null || fpTile.getBitmap() == null) {
				if(ptTile != null && ptTile.getBitmap() != null) {
					ptTile.draw(canvas, zoomRect, paint);
				}
			} else {
				fpTile.draw(canvas, zoomRect, paint);
			}
		} else if(zoom == 1f) {
			// If something is wrong with the fptile, attempt fixing it
			if(fpTile == null || fpTile.getBitmap() == null) {
				// Fallback 100%
				if(ptTile != null && ptTile.getBitmap() != null) {
					ptTile.draw(canvas, pageRect, paint);
				}
			} else if(fpTile.getBounds().width() != pageRect.width() || fpTile.getBounds().height() != pageRect.height()) {
				// If the fptile is no longer the same size as this page,
				// it needs to be resubmitted, or the old tile drawn in case it is not ready.
				mrTile = tm.requestLargePageTile(pageIndex, allowDegrade, pageRect.width(), pageRect.height(), clipRect, pdfView);
				if(mrTile != null && mrTile.isLoaded() && mrTile.getBounds().contains(clipRect)) {
					mrTile.draw(canvas, mrTile.getBounds(), paint);
				} else {
					// not loaded, or the correct size
					if(mrTile != null && mrTile.getBitmap() != null){
						if(false==pdfView.isScrolling() && false == pdfView.isFlinging()) {
							// centering and resubmitting mrtile
							mrTile.centerInBounds(clipRect);
							tm.resubmitTile(mrTile);
						}
					}
					// Draw old FPTile
					fpTile.draw(canvas, pageRect, paint);
				}
			} else {
				// else FPTile can be used to render
				fpTile.draw(canvas, pageRect, paint);
			}
		}
		
		// draw medias here
		List<Media> medias = pdfView.getMediaForPage(pageIndex);
		if (medias != null) {
			outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
			outlinePaint.setAntiAlias(true);
			outlinePaint.setStrokeWidth(0);
			outlinePaint.setColor(Color.GREEN);
			outlinePaint.setAlpha(150);
			for (Media media : medias) {
				// Media rects are scaled to the zoomed page size and shifted by its origin, so
				// they track zoom.
				RectF mediaRectF = media.computeScaledRect(zoomRectF.width(), zoomRectF.height());
				mediaRectF.offset(zoomRectF.left, zoomRectF.top);
				media.mapToRect(mediaRectF, clipRect);
                IconOverlay icon = MediaCache.getInstance().getIcon(media.getMediaType(), true);
				if(media instanceof BlackBoxMedia) {
					// Draw common placeholder bitmap
					canvas.drawRect(mediaRectF, placeholderPaint);
				} else if(icon != null && icon.drawIcon(canvas, mediaRectF, zoom)) {
					// the icon has been drawn
				} else if (media instanceof ArticleHtmlMedia || media instanceof ArticleJsonMedia) {
					// articles get no placeholder
				} else {
					// Using a placeholder image
					Bitmap ph = MediaCache.getInstance().getPlaceholderBitmap(Drawables.mediaPlaceholder);
					if(ph != null) {
						canvas.drawBitmap(ph, mediaRectF.left, mediaRectF.top, null);
					}
				}
				// Add the gallery rect to the list only once
				if(media instanceof EmbeddedGalleryMedia) {
					boolean found = false;
					for(int i=0;i<pdfView.galleryRects.size();i++) {
						GalleryRect gal = pdfView.galleryRects.get(i);
						if(gal.getSource() == media) {
							found = true;
							break;
						}
					}
					if(false == found) {
						pdfView.addGalleryRect(new GalleryRect(false, media));
					}
				}
                PdfView.drawItem(canvas, media, mediaRectF, zoom);
			}
		}

		// Search hits of the selected search result
		SearchResultsAdapter sra = PdfReaderActivity.getLayoutEngine();
		// Highlights are drawn only on the page view owning the selected search result.
		if (sra != null && sra.getSelected() != null && sra.getSelected().getPage() == this) {
			sra.getSelected().draw(canvas, zoomRectF.width(), zoomRectF.height(), zoomRectF.left, zoomRectF.top);
		}
	}

    public final PdfDocument getDocument() {
		// For a cached document this opens the page's own core, which may be null if the page file
		// is missing or fails to open.
		return document == null ? cachedDocument.loadCore(pageIndex) : document;
	}
    
    public final boolean isPortrait() {
    	// A square page counts as landscape.
    	return baseHeight > baseWidth;
    }
    
    public final boolean isLandscape() {
    	return isPortrait() == false;
    }
    
    public final int getPageIndex() {
		return pageIndex;
	}
    
    public final int getWidth() {
    	return width;
    }
    
    public final int getHeight() {
    	return height;
    }

    public final float getScaledWidth() {
    	return scaledWidth;
    }
    
    public final Rect getPageRect() {
		return pageRect;
	}
    
    public final RectF getPageRectF() {
		return pageRectF;
	}
    
    public final Rect getZoomRect() {
		return zoomRect;
	}
    
    public final RectF getZoomRectF() {
		return zoomRectF;
	}
    
    public final int[] getLogicalPageNumbers() {
		return logicalPageNumbers;
	}
    
    public final int[] getLogicalPageIndexes() {
		return logicalPageIndexes;
	}
}
