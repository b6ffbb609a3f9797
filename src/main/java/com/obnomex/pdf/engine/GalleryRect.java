/*
 * Draws a media item's images as a horizontally scrolling strip of pages inside this rectangle.
 * The strip either fits the source's page rect or, when highlighted, fills the canvas over a
 * dimmed background with a badge and page indicator dots. setSource copies the file, description
 * and title arrays, and draw lays out each visible image with layoutPage, or with
 * layoutWithReflection when a description bitmap can be rendered, then eases scrollOffset toward
 * targetOffset. Touch handlers feed the same state: onDrag moves scrollOffset directly until
 * endDrag, while onFling steps pageIndex, which sets targetOffset. The rect's own bounds are only
 * assigned inside draw, so the layout methods rely on draw having run first.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.obnomex.p4p.media.GalleryMedia;
import com.obnomex.p4p.media.Media;
import com.obnomex.p4p.media.PhotoMedia;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.resource.Dimens;
import com.obnomex.util.BitmapLoader;

import java.io.File;

public class GalleryRect extends RectF {

	static Paint defaultPaint = new Paint();
	/**
	 * Shared by all instances; only setCurrent changes it.
	 */
	private static GalleryRect current;
	private static Paint bitmapPaint;

	private Media source;
	/**
	 * Parallel arrays indexed by page: files[i] is drawn, paths[i] is rendered as text into
	 * bitmaps[i], and names[i] holds the title. bitmaps stays null unless setSource recognises the
	 * media type.
	 */
	private File[] files = new File[0];
	private Bitmap[] bitmaps = null;
	private String[] paths = new String[0];
	private String[] names = new String[0];
	/**
	 * Scratch rects reused by every layout call, so their values only hold until the next
	 * layoutPage or layoutWithReflection.
	 */
	private RectF pageRect = new RectF(), reflectRect = new RectF(), scratchRect = new RectF();
	private Rect sourceRect = new Rect();
	private int pageIndex = 0;
	/**
	 * scrollOffset is the current horizontal translation in pixels; targetOffset is the value it
	 * eases toward while no drag is active.
	 */
	private float scrollOffset = 0, targetOffset;
	/**
	 * needsInit defers the first offset computation to draw, because width() is zero until draw
	 * assigns the bounds.
	 */
	private boolean highlighted, dragging = false, needsInit = true;
	private int lastWidth, lastHeight;
	Matrix matrix = new Matrix();
	
	private int iconPadding, topInset, bottomInset;
	private Bitmap[] indicators;
	private Bitmap badge;
	
	public GalleryRect( boolean highlighted, Media source ) {
		super();
		this.highlighted = highlighted;
		setSource( source );
		
		iconPadding = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize( Dimens.galleryIconPadding );
		topInset = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize( Dimens.galleryTopInset );
		bottomInset = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize( Dimens.galleryBottomInset );
		badge = PdfReaderActivity.getInstance().getPlaceholderBitmap();
		indicators = PdfReaderActivity.getInstance().getNavIcons();
	}

	/**
	 * A startIndex outside 0..files.length-1 is ignored and page 0 is kept; files is already
	 * filled here because setSource runs first.
	 */
	public GalleryRect( boolean highlighted, Media source, int startIndex ) {
		super();
		this.highlighted = highlighted;
		setSource( source );

		if (startIndex >= 0 && startIndex < this.files.length) {
			this.pageIndex = startIndex;
		}

		iconPadding = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize( Dimens.galleryIconPadding );
		topInset = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize( Dimens.galleryTopInset );
		bottomInset = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize( Dimens.galleryBottomInset );
		badge = PdfReaderActivity.getInstance().getPlaceholderBitmap();
		indicators = PdfReaderActivity.getInstance().getNavIcons();
	}

	/**
	 * Renders paths[location] as text once and caches the result; the loader width comes from the
	 * area passed on the first call. Returns null when there is no path, as with a PhotoMedia
	 * source.
	 */
	private Bitmap loadBitmap( int location, RectF area ){
		if( bitmaps[location] == null && paths[location] != null ){
			BitmapLoader loader = PdfReaderActivity.getInstance().getImageLoader();
			loader.setWidth( ( int )area.width() );
			bitmaps[location] = loader.renderText( this.paths[location] );
		}
		return bitmaps[location];
	}
	public static GalleryRect getCurrent() { return current; }
	
	/**
	 * Fits the bitmap into this rect keeping its aspect ratio, centres it, and shifts it right by
	 * location slots of width(). Example: a 400x300 rect and a 200x100 bitmap give a ratio of 2 >
	 * 1.33, so pageRect is 400x200 with offsetY 50, and location 2 adds 800.
	 */
	private void layoutPage( int location, Bitmap pageBitmap ){
		if( ( float )pageBitmap.getWidth() / pageBitmap.getHeight() > width() / height() )
			pageRect.set( left, top, left + width(), top + width() * pageBitmap.getHeight() / pageBitmap.getWidth() );
		else
			pageRect.set( left, top, left + height() * pageBitmap.getWidth() / pageBitmap.getHeight(), top + height() );
		float offsetY = ( height() - pageRect.height() ) / 2, offsetX = Math.abs( pageRect.width() - width() ) / 2;
		pageRect.offset( location * width() + offsetX - 0.5f, offsetY - 0.5f );
	}
	/**
	 * Stacks the page bitmap above the second bitmap scaled to the page width, fits the combined
	 * box as layoutPage does, then splits it so pageRect keeps the top share and reflectRect the
	 * rest. Example: a 200x100 page and a 400x100 second bitmap give reflectionHeight 50 and a
	 * 200x150 box; in a 400x300 rect this becomes 400x300 and splits at top+200.
	 */
	private void layoutWithReflection(int location, Bitmap pageBitmap, Bitmap reflectionBitmap ){
		int reflectionHeight = pageBitmap.getWidth() * reflectionBitmap.getHeight() / reflectionBitmap.getWidth();
		scratchRect.set( 0, 0, pageBitmap.getWidth(), pageBitmap.getHeight() + reflectionHeight );
		if( scratchRect.width() / scratchRect.height() > width() / height() )
			pageRect.set( left, top, left + width(), top + scratchRect.height() * width() / scratchRect.width() );
		else
			pageRect.set( left, top, left + scratchRect.width() * height() / scratchRect.height(), top + height() );
		float offsetY = ( height() - pageRect.height() ) / 2, offsetX = Math.abs( pageRect.width() - width() ) / 2;
		pageRect.offset( location * width() + offsetX - 0.5f, offsetY - 0.5f );
		reflectRect.set( pageRect );
		reflectRect.top = pageRect.top + pageRect.height() * pageBitmap.getHeight() / ( pageBitmap.getHeight() + reflectionHeight );
		pageRect.bottom = reflectRect.top;
		
	}
	/**
	 * Other media types leave the defaults of empty arrays and null bitmaps. For a gallery,
	 * descriptions and titles are copied into arrays sized by files, so a shorter source array
	 * leaves trailing nulls.
	 */
	private void setSource( Media src ){
		this.source = src;
		if (this.source instanceof PhotoMedia) {
			PhotoMedia pm = (PhotoMedia) this.source;
			files = new File[1];
			bitmaps = new Bitmap[1];
			paths = new String[1];
			names = new String[1];
			files[0] = pm.getPhotoFile();
		} else if (this.source instanceof GalleryMedia) {
			GalleryMedia gm = (GalleryMedia) this.source;
			File[] fls = gm.getFiles();
			if (fls != null) {
				files = new File[fls.length];
				bitmaps = new Bitmap[fls.length];
				System.arraycopy(fls, 0, files, 0, fls.length);
				paths = new String[files.length];
				System.arraycopy(gm.getDescriptions(), 0, paths, 0, gm.getDescriptions().length);
				names = new String[files.length];
				System.arraycopy(gm.getTitles(), 0, names, 0, gm.getTitles().length);
			}
		}
	}

	public static void setCurrent( GalleryRect cur ) { current = cur; }
	private float pageOffset(){ return width() * pageIndex; }
	/**
	 * Lets a drag run half a page past the last page; onDrag clamps the low end at half a page
	 * before the first. Example: width 400 with three files allows -200 to 1000.
	 */
	private float maxOffset() {
		return width() * ( files.length - 1 ) + width() * 0.5f;
	}
	
	/**
	 * A highlighted rect was set from the canvas bounds, so the event is tested without the shift.
	 */
	public final boolean hitTest( float shiftX, float shiftY, MotionEvent event ){
		if( this.highlighted ) shiftX = shiftY = 0;
		return this.contains( event.getX()+shiftX, event.getY()+shiftY );
	}

	/**
	 * Only moves scrollOffset and leaves pageIndex unchanged, so after endDrag the easing in draw
	 * pulls back to pageIndex's slot unless onFling has moved it.
	 */
	public final boolean onDrag( float shiftX, float shiftY, MotionEvent event, float distX ){
		if( this.highlighted ) shiftX = shiftY = 0;
		if( !this.contains( event.getX()+shiftX, event.getY()+shiftY ) ) return false;
		dragging = true;
		scrollOffset += distX;
		if( scrollOffset > maxOffset() ) scrollOffset = maxOffset();
		if( scrollOffset < width() * -0.5f ) scrollOffset = width() * -0.5f;
		return true;
	}
	/**
	 * Returns true while scrollOffset still differs from targetOffset, checked before this frame's
	 * easing step, so the caller can keep redrawing.
	 */
	public final boolean draw( Canvas canvas, PdfView viewer ){
		canvas.save();
		// changed tells whether the layout size moved since the last frame; it makes the
		// multi-page branch jump straight to the target instead of easing.
		boolean changed = lastWidth != canvas.getWidth() || lastHeight != canvas.getHeight();
		if( this.highlighted ){
			// Highlighted mode takes the whole canvas minus the insets and dims everything behind
			// it.
			canvas.clipRect( 0, 0, canvas.getWidth(), canvas.getHeight() );
			this.set( canvas.getClipBounds() );
			this.top += topInset;
			this.bottom -= bottomInset;
			canvas.drawARGB( 100, 0, 0, 0 );
		}
		else{
			// The rect follows the source's page rect, and changed compares the sizes before the
			// rect is replaced.
			changed = source.getPageRect().width() != this.width() || source.getPageRect().height() != this.height();
			this.set( source.getPageRect() );
			canvas.clipRect( this );
		}

		lastWidth = canvas.getWidth();
		lastHeight = canvas.getHeight();

		// Runs once, after width() is known, so a start index shows without animating from page 0.
		if( needsInit ){

			needsInit = false;
			scrollOffset = pageOffset();
			targetOffset = pageOffset();
		}
		Bitmap pageBitmap, reflectionBitmap;
		Rect public_start;
		RectF public_end;
		// A missing or empty file array draws nothing beyond the dimming.
		if( files != null && files.length != 0 )
			if( files.length == 1 ){

				// With one file there is no scrolling and the image sits in slot 0. A null tile is
				// skipped for this frame.
				Tile tile = viewer.getLayoutHelper().requestFileTile( files[0], source.getPageIndex(), viewer.getViewBounds().width(), viewer.getViewBounds().height(), viewer );
				if( tile != null ){

					layoutPage( 0, tile.getBitmap() );
					reflectionBitmap = loadBitmap( 0, pageRect );
					// The second bitmap is only shown in highlighted mode; otherwise the tile
					// alone fills pageRect.
					if( reflectionBitmap != null && highlighted ){

						layoutWithReflection( 0, tile.getBitmap(), reflectionBitmap );
						canvas.drawBitmap( tile.getBitmap(), tile.getBounds(), pageRect, bitmapPaint );
						sourceRect.set( 0, 0, reflectionBitmap.getWidth(), reflectionBitmap.getHeight() );
						pageBitmap = reflectionBitmap;
						public_start = sourceRect;
						public_end = reflectRect;
					} else{

						pageBitmap = tile.getBitmap();
						public_start = tile.getBounds();
						public_end = pageRect;
					}
					canvas.drawBitmap( pageBitmap, public_start, public_end, bitmapPaint );
					if( highlighted ) canvas.drawBitmap( badge, pageRect.right-iconPadding-badge.getWidth(), pageRect.top+iconPadding, bitmapPaint );
				}
			} else{

				// This save is undone before the indicators are drawn, so the translation below
				// only affects the pages.
				canvas.save();
				// Picks the page nearest the scroll position by rounding scrollOffset / (width -
				// 1). Example: width 401 and scrollOffset 650 give 650 / 400 = 1 with remainder
				// 250 > 200, so pageIdx is 2, which is then clamped to the file range.
				int scrollOffsetInt = ( int )scrollOffset, page = ( int )width()-1;
				int pageIdx = scrollOffsetInt / page;
				if( scrollOffsetInt % page > ( page >> 1 ) ) pageIdx++;
				if( pageIdx >= files.length ) pageIdx = files.length-1;
				if( pageIdx < 0 ) pageIdx = 0;
				// targetOffset follows pageIndex, not pageIdx; pageIdx only decides which pages
				// are drawn.
				targetOffset = pageOffset();
				if( changed ) scrollOffset = targetOffset;
				// Page i is laid out at i * width(), so translating by -scrollOffset brings the
				// scrolled slot into view.
				canvas.translate( -scrollOffset, 0 );
				// Neighbours are drawn before the current page, so the current page ends up on
				// top.
				if( pageIdx > 0 ){

					Tile tile = viewer.getLayoutHelper().requestFileTile( files[pageIdx-1], source.getPageIndex(), viewer.getViewBounds().width(), viewer.getViewBounds().height(), viewer );
					if( tile != null ){

						layoutPage( pageIdx-1, tile.getBitmap() );
						reflectionBitmap = loadBitmap( pageIdx-1, pageRect );
						if( reflectionBitmap != null && highlighted ){

							layoutWithReflection( pageIdx-1, tile.getBitmap(), reflectionBitmap );
							canvas.drawBitmap( tile.getBitmap(), tile.getBounds(), pageRect, bitmapPaint );
							public_start = sourceRect;
							sourceRect.set( 0, 0, reflectionBitmap.getWidth(), reflectionBitmap.getHeight() );
							public_end = reflectRect;
							pageBitmap = reflectionBitmap;
						} else{

							pageBitmap = tile.getBitmap();
							public_start = tile.getBounds();
							public_end = pageRect;
						}
						canvas.drawBitmap( pageBitmap, public_start, public_end, bitmapPaint );
						if( highlighted ) canvas.drawBitmap( badge, pageRect.right-iconPadding-badge.getWidth(), pageRect.top+iconPadding, bitmapPaint );
					}
				}
				if( pageIdx < files.length-1 ){

					Tile tile = viewer.getLayoutHelper().requestFileTile( files[pageIdx+1], source.getPageIndex(), viewer.getViewBounds().width(), viewer.getViewBounds().height(), viewer );
					if( tile != null ){

						layoutPage( pageIdx+1, tile.getBitmap() );
						reflectionBitmap = loadBitmap( pageIdx+1, pageRect );
						if( reflectionBitmap != null && highlighted ){

							layoutWithReflection( pageIdx+1, tile.getBitmap(), reflectionBitmap );
							canvas.drawBitmap( tile.getBitmap(), tile.getBounds(), pageRect, bitmapPaint );
							public_start = sourceRect;
							sourceRect.set( 0, 0, reflectionBitmap.getWidth(), reflectionBitmap.getHeight() );
							public_end = reflectRect;
							pageBitmap = reflectionBitmap;
						} else{

							pageBitmap = tile.getBitmap();
							public_start = tile.getBounds();
							public_end = pageRect;
						}
						canvas.drawBitmap( pageBitmap, public_start, public_end, bitmapPaint );
						if( highlighted ) canvas.drawBitmap( badge, pageRect.right-iconPadding-badge.getWidth(), pageRect.top+iconPadding, bitmapPaint );
					}
				}

				Tile tile = viewer.getLayoutHelper().requestFileTile( files[pageIdx], source.getPageIndex(), viewer.getViewBounds().width(), viewer.getViewBounds().height(), viewer );
				if( tile != null ){
					layoutPage( pageIdx, tile.getBitmap() );
					reflectionBitmap = loadBitmap( pageIdx, pageRect );
					if( reflectionBitmap != null && highlighted ){

						layoutWithReflection( pageIdx, tile.getBitmap(), reflectionBitmap );
						canvas.drawBitmap( tile.getBitmap(), tile.getBounds(), pageRect, bitmapPaint );
						sourceRect.set( 0, 0, reflectionBitmap.getWidth(), reflectionBitmap.getHeight() );
						public_start = sourceRect;
						public_end = reflectRect;
					} else{

						reflectionBitmap = tile.getBitmap();
						public_start = tile.getBounds();
						public_end = pageRect;
					}
					canvas.drawBitmap( reflectionBitmap, public_start, public_end, bitmapPaint );
					if( highlighted ) canvas.drawBitmap( badge, pageRect.right-iconPadding-badge.getWidth(), pageRect.top+iconPadding, bitmapPaint );
				}
				canvas.restore();

				// Draws one dot per file, centred on the rect's width within the bottom inset;
				// indicators[1] marks pageIdx and indicators[0] marks the others.
				if( files.length > 1 && highlighted ){

					int pipWidth = indicators[0].getWidth(), pipHeight = indicators[0].getHeight();
					float chaseSpeed;
					float yLocation = this.bottom + ( bottomInset >> 1 ) - ( pipHeight >> 1 );
					float pipGap = ( bottomInset >> 1 );
					// Example: three 10-px dots with a 20-px gap need 70 px, so in a 400-wide rect
					// the row starts at 165.
					float xLocation = ( this.width() - ( pipWidth * files.length + pipGap * ( files.length-1 ) ) ) / 2;
					for( int i = 0; i < files.length; i++ ){

						chaseSpeed = ( i == pageIdx ? 1 : 0 );
						canvas.drawBitmap( indicators[( int )chaseSpeed], xLocation, yLocation, bitmapPaint );
						xLocation += pipWidth + pipGap;
					}
				}
			}
		canvas.restore();
		// Sampled before easing, so the step that snaps to the target still reports true and earns
		// one more frame.
		changed = scrollOffset != targetOffset;
		if( !dragging ){

			float distTo = targetOffset - scrollOffset;
			// Covers 20% of the remaining distance per frame and snaps once within 1% of the
			// width. Example: target 400 and scroll 300 become 320.
			scrollOffset += distTo * 0.20;
			if( Math.abs( distTo ) < width() * 0.01 ) scrollOffset = targetOffset;
		}
		return changed;
	}
	public final void endDrag(){ dragging = false; }
	/**
	 * A negative velocity advances one page and a positive one goes back, never past either end;
	 * draw then eases to the new target.
	 */
	public final boolean onFling( float shiftX, float shiftY, MotionEvent event, float velX ){
		if( highlighted ) shiftX = shiftY = 0;
		if( !this.contains( event.getX()+shiftX, event.getY()+shiftY ) ) return false;
		if( velX < 0 && pageIndex < files.length-1 ) pageIndex++;
		if( velX > 0 && pageIndex > 0 ) pageIndex--;
		targetOffset = pageOffset();
		return true;
	}
	public final Media getSource(){ return source; }
	public final boolean isHighlighted(){ return highlighted; }
	public final int getPageIndex(){ return pageIndex; }
	/**
	 * Two instances are equal when both wrap the same Media instance with the same highlighted
	 * flag.
	 */
	@Override
	public boolean equals( Object obj ){
		if( obj != null && obj instanceof GalleryRect ){
			GalleryRect that = ( GalleryRect )obj;
			if( this.source == that.source && this.highlighted == that.highlighted ) return true;
		}
		return false;
	}
	/**
	 * Clears each slot before recycling, so a later loadBitmap renders it again; any Throwable is
	 * swallowed.
	 */
	public final void recycleBitmaps() {
		try{

			if( bitmaps != null )
				for( int i = 0; i < bitmaps.length; i++ )
					if( bitmaps[i] != null ){
						Bitmap bmp = bitmaps[i];
						bitmaps[i] = null;
						bmp.recycle();
					}
		} catch( Throwable exc ){}
	}
}
