/*
 * Holds one bitmap and draws it scaled to fit a view while keeping its aspect ratio. fitToView
 * computes the fitted size into fullRect and viewBounds; setZoom multiplies viewBounds into
 * scaledBounds and scaledRect; draw paints the whole bitmap into fullRect at zoom 1 and into
 * scaledRect otherwise. fitToView has to run before setZoom, or the zoomed rectangles are scaled
 * from empty bounds.
 */
package com.obnomex.util.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

final class PictureTiles {
	final PictureView view;
	Bitmap            bitmap;
	/**
	 * bitmapRect is the whole bitmap used as the drawing source, fullRect the fitted size at zoom
	 * 1, and scaledRect that size times the zoom, floored to whole pixels.
	 */
	protected Rect    fullRect, scaledRect, bitmapRect, clipRect;
	protected RectF   viewBounds, scaledBounds;
	protected Paint   paint;
	protected boolean settled = false;
	protected float   scale, viewWidth, viewHeight;
	protected int     scaledWidth, scaledHeight;
	/**
	 * Turns a pixel width into a zoom factor relative to the fitted width; with a fitted width of
	 * 500, an argument of 1500 gives 3.
	 */
	public final float scaleToView(float width){
		return (width / this.viewWidth);
	}
	public final Rect getFullRect(){ return this.fullRect; }
	public final void setZoom(float scale, boolean settled){
		this.settled = settled;
		this.scale = scale;
		// Any zoom at or below 1 becomes 1, so the picture is never drawn smaller than its fitted
		// size.
		if (this.scale <= 1f){
			this.scale = 1f; 
			this.scaledRect.set(this.fullRect);
			this.scaledBounds.set(this.viewBounds);
		} else {
			this.scaledBounds.left   = this.viewBounds.left   * this.scale;
			this.scaledBounds.top    = this.viewBounds.top    * this.scale;
			this.scaledBounds.right  = this.viewBounds.right  * this.scale;
			this.scaledBounds.bottom = this.viewBounds.bottom * this.scale;
			this.scaledRect.left     = ((int) Math.floor(this.scaledBounds.left  ));
			this.scaledRect.top      = ((int) Math.floor(this.scaledBounds.top   ));
			this.scaledRect.right    = ((int) Math.floor(this.scaledBounds.right ));
			this.scaledRect.bottom   = ((int) Math.floor(this.scaledBounds.bottom));
		}
	}
	public final void fitToView(int w, int h){
		if (this.bitmap == null){ return; }
		float nw = (float) w, nh = (float) h;
		// a view wider than the bitmap fits by height, otherwise by width
		if ((nw / nh) > (((float) this.bitmap.getWidth()) 
				/ ((float) this.bitmap.getHeight()))){
			if (this.bitmap != null){
				// Integer math truncates: a 1000x500 view over a 400x300 bitmap fits by height,
				// giving scaledHeight 500 and scaledWidth 500*400/300 = 666, while the float
				// viewWidth keeps 666.67.
				this.scaledHeight = h;
				this.scaledWidth  = this.scaledHeight * this.bitmap.getWidth() 
						/ this.bitmap.getHeight();
				this.viewHeight   = nh;
				this.viewWidth    =  this.viewHeight * this.bitmap.getWidth() 
						/ this.bitmap.getHeight();
			}
		} else {
			if (this.bitmap != null){
				this.scaledWidth  = w;
				this.scaledHeight = this.scaledWidth * this.bitmap.getHeight()
						/ this.bitmap.getWidth();
				this.viewWidth    = nw;
				this.viewHeight   = this.viewWidth * this.bitmap.getHeight() 
						/ this.bitmap.getWidth();
			}
		}
		this.viewBounds.left = 0f;
		this.viewBounds.top = 0f;
		this.viewBounds.right = this.viewWidth;
		this.viewBounds.bottom = this.viewHeight;
		this.fullRect.left = 0;
		this.fullRect.top  = 0;
		this.fullRect.right  = this.scaledWidth;
		this.fullRect.bottom = this.scaledHeight;
	}
	public final void draw(Canvas canvas){
		if (bitmap == null){ return; }
		canvas.getClipBounds(this.clipRect);
		Paint  paint  = this.paint;
		Bitmap bitmap = this.bitmap;
		Rect   rect   = this.bitmapRect;
		// Nothing is drawn when the canvas clip misses the picture; intersect also narrows
		// clipRect to the overlap.
		if (this.clipRect.intersect(this.scaledRect) == false){
			return;
		}
		if (this.scale == 1f){
			canvas.drawBitmap(bitmap, rect, this.fullRect, paint); 
		} else {
			canvas.drawBitmap(bitmap, rect, this.scaledRect, paint);
		}
	}
	public PictureTiles(PictureView view, Bitmap bitmap){
		this.view = view;
		this.fullRect   = new Rect();
		this.viewBounds = new RectF();
		this.scaledRect = new Rect();
		this.bitmapRect = new Rect();
		this.scaledBounds = new RectF();
		this.settled    = false;
		this.paint      = new Paint();
		this.clipRect   = new Rect();

		this.bitmap     = bitmap;
		if (this.bitmap != null){
			this.bitmapRect.set(
				0,
				0,
				bitmap.getWidth(),
				this.bitmap.getHeight()
			);
		}
	}
}
