/*
 * Shows one bitmap, taken from a Thumb, that the user can pan, fling, pinch and double-tap to
 * zoom. accept installs a PictureTiles for the tracked thumb, and the next onDraw calls
 * updateLayout to fit it to the view and derive the zoom limits. Gesture handlers and the zoom
 * animation only move displayRect and change zoom and scale; onDraw advances any animation or
 * fling, clamps through clampRect, passes the effective zoom to the tiles and draws them
 * translated to displayRect. The effective zoom is zoom, the committed value, times scale, the
 * live pinch or animation factor.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.obnomex.resource.ResourceIds;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbFilter;

public final class PictureView extends View implements 
	  GestureDetector.OnDoubleTapListener                   
	, GestureDetector.OnGestureListener                              
	, ScaleGestureDetector.OnScaleGestureListener                         
	, ThumbFilter                                    
{
	public PictureView(Context context, AttributeSet attrs){ this(context, attrs,0); }
	public PictureView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		if (isInEditMode()){ return; }
		
		float xdpi = getResources().getDisplayMetrics().xdpi + getResources().getDisplayMetrics().xdpi;
		// One density-derived factor sets minScale, the scroll threshold and the per-event scroll
		// cap.
		float scale = this.minScale = xdpi / 320f;
		
		this.scrollThresholdPx      = (10f * scale);
		
		this.gestureDetector = new GestureDetector(context, this);
		this.scaleDetector   = new ScaleGestureDetector(context, this);
		this.setDrawingCacheEnabled(false);
		this.Scroller = new Scroller(this.getContext());
		this.scrollDistanceMaxPx     = (scale * 40f);
		
		xdpi = this.getResources().getDisplayMetrics().xdpi;
		// Zoom limits in pixels, resource integers times xdpi; updateLayout turns them into
		// maxScale and doubleTapScale through PictureTiles.scaleToView.
		this.zoomInnerEdgeMinPx     = xdpi * (float) this.getResources().getInteger(ResourceIds.maxZoomWidth);
		this.zoomInnerEdgeMaxPx     = xdpi * (float) this.getResources().getInteger(ResourceIds.doubleTapZoomWidth);
		this.zoomInterpolator = new DecelerateInterpolator(2f);
	}
	
	private float minScale = 1f, doubleTapScale = 2f, maxScale = 3f;
	private Thumb thumbSource;
	private BoundHits boundHits = new BoundHits(this);
	/**
	 * displayRect is where the picture is drawn in view coordinates; baseRect is its layout at
	 * zoom 1, which every zoom step rescales.
	 */
	private RectF  displayRect  = new RectF(), baseRect = new RectF();
	private Rect   viewRect     = new Rect();
	private boolean scaling = false, scrolling = false, alignLeft = true; 
	private float targetZoom = 1f, zoom = 1f, scale = 1f, animFocusX, animFocusY;
	private long animStartTime = 0l, lastFrame = 0l;
	private float scrollXaccum = 0f, scrollYaccum = 0f, scrollThresholdPx;
	private PictureTiles tiles = null;
	private float scrollDistanceMaxPx;
	/**
	 * onScaleEnd sets this to 1, which makes onScroll discard the next event that gets past its
	 * threshold step.
	 */
	private int currentScrollSafetyCount = 0;
	private float zoomInnerEdgeMinPx, zoomInnerEdgeMaxPx;
	private GestureDetector      gestureDetector;
	private ScaleGestureDetector scaleDetector;
	private Interpolator         zoomInterpolator;
	
	private Scroller     Scroller;
	private boolean flinging = false, animating = false;
	
	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isInEditMode()){
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			paint.setColor(0xffff0000);
			
			RectF rect = new RectF(canvas.getClipBounds());
			canvas.drawRect(rect, paint);
			canvas.drawLine(
				0, 0,
				rect.right, rect.bottom,
				paint
			);
			canvas.drawLine(
				rect.right, 0,
				0, rect.bottom,
				paint
			);
			
			paint.setColor(0xffffff00);
			canvas.drawText(
				this.getClass().getName(),
				rect.left + 10f, rect.centerY(),
				paint
			);
			return;
		}
		if (this.tiles == null){ return; }
		// Called on every frame, but it refits only for a new picture or a changed view size.
		this.updateLayout();
		if (this.animating){
			// Factor taking the committed zoom to targetZoom: zoom 1 to target 2.5 gives 2.5, and
			// zoom 2.5 back to 1 gives 0.4.
			float targetScale = this.targetZoom / this.zoom, p = 0f;
			if (this.animating == false){
				p = 0f;
			} else {
				// Progress runs from 0 to 1 over 600 ms after startZoom and is clamped at 1.
				p = ((float) (System.currentTimeMillis() - this.animStartTime))
						/ ((float) 600f)
				;
				if (p > 1f){
					p = 1f;
				}
			}
			float fx  = this.animFocusX;
			float fy  = this.animFocusY;
			float prevScale = this.currentZoom();
			this.scale = (1f 
					+ ((targetScale - 1f) * this.zoomInterpolator.getInterpolation(p))
			);
			// baseRect is rescaled and shifted so the picture point under the focus stays there:
			// with left 0, focus 100, prevScale 1 and newScale 2, the left edge moves to 100 -
			// 100*2 = -100.
			float dfx = fx - this.displayRect.left;
			float dfy = fy - this.displayRect.top;
			float newScale = this.currentZoom();
			this.displayRect.left   = (this.baseRect.left   * newScale);
			this.displayRect.top    = (this.baseRect.top    * newScale);
			this.displayRect.right  = (this.baseRect.right  * newScale);
			this.displayRect.bottom = (this.baseRect.bottom * newScale);
			this.displayRect.offsetTo(
				fx - ((dfx / prevScale) * newScale), 
				fy - ((dfy / prevScale) * newScale)
			);
			this.clampRect(this.displayRect, this.boundHits);
			// On the last frame the reached zoom is committed and scale reset, so currentZoom does
			// not change.
			if (p == 1f){
				this.zoom = this.currentZoom();
				this.scale = 1f;
				this.animating = false;
			}
			this.postInvalidateDelayed(10);
		}
		if (this.flinging){ 
			// Each frame copies the Scroller's current position into displayRect and clamps it.
			this.Scroller.computeScrollOffset();
			this.displayRect.offsetTo(
				this.Scroller.getCurrX(), 
				this.Scroller.getCurrY()
			);
			this.clampRect(this.displayRect, this.boundHits);
			if (this.Scroller.isFinished()){
				this.flinging = false;
			}
			this.postInvalidateDelayed(10);
		}
		// The settled flag is true only while no pinch or animation is running.
		this.tiles.setZoom(this.currentZoom(), (this.scaling == false 
				&& this.animating == false && this.scale == 1f));
		canvas.save();
		canvas.translate(this.displayRect.left, this.displayRect.top);
		this.tiles.draw(canvas);
		canvas.restore();
		// onScale does not invalidate, so redraws are posted here for as long as a pinch lasts.
		if (this.scaling){ this.postInvalidateDelayed(10); }
	}
	
	private float       focusX = 0f, focusY = 0f, prevFocusX = 0f, prevFocusY = 0f;
	
	@Override
	public final boolean onSingleTapUp(MotionEvent event) {
		return false;
	}
	@Override
	public final void onShowPress(MotionEvent event) {}
	@Override
	public final boolean onDoubleTap(MotionEvent event) {
		if (this.animating){ return true; }
		// Toggles: at or beyond doubleTapScale the tap zooms back to 1; otherwise it zooms to
		// doubleTapScale around the tap.
		if (this.zoom >= this.doubleTapScale){
			this.startZoom(1f, event.getX(), event.getY());
		} else {
			float fx = event.getX(), fy = event.getY();
			// Near an edge the picture already touches, the focus snaps to that edge so it stays
			// put: in a 1000 px wide view touching left, a tap at x 150 (under 200) zooms around x
			// 0.
			if (this.boundHits.left   && fx < (viewRect.width()  * 0.2f)){ fx = 0; }
			if (this.boundHits.right  && fx > (viewRect.width()  - viewRect.width()  * 0.2f)){ fx = viewRect.width(); }
			if (this.boundHits.top    && fy < (viewRect.height() * 0.2f)){ fy = 0; }
			if (this.boundHits.bottom && fy > (viewRect.height() - viewRect.height() * 0.2f)){ fy = viewRect.height(); }
			this.startZoom(this.doubleTapScale, fx, fy);
		}
		return true;
	}
	@Override
	public final boolean onDoubleTapEvent(MotionEvent event) {
		// no op
		return false;
	}
	@Override
	public final boolean onSingleTapConfirmed(MotionEvent event) {
		return true;
	}
	@Override
	public final void onLongPress(MotionEvent event) {}
	@Override
	public final boolean onDown(MotionEvent event) {
		// A new touch stops any fling and stops the parent from intercepting the gesture.
		this.flinging = false;
		this.getParent().requestDisallowInterceptTouchEvent(true);
		return false;
	}
	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2, 
		float velocityX, float velocityY) {
		this.flinging = true;
		// A fling more than three times faster on one axis locks to that axis: vx 900 with vy 200
		// drops vy.
		if (Math.abs(velocityX) > Math.abs(velocityY * 3f)){
			velocityY = 0f;
		}
		if (Math.abs(velocityY) > Math.abs(velocityX * 3f)){
			velocityX = 0f;
		}
		// The left edge may travel between viewRect.right minus the picture width and 0; adding
		// 0.5f before the int cast rounds non-negative values.
		this.Scroller.fling(
			(int) (this.displayRect.left + 0.5f),
			(int) (this.displayRect.top  + 0.5f), 
			(int) velocityX                                                                   , 
			(int) velocityY                                                                    , 
			(int) (this.viewRect.right  - this.displayRect.width  () + 0.5f),                                                             
			0                                  , 
			(int) (this.viewRect.bottom - this.displayRect.height () + 0.5f),                                                      
			0
		);
		this.postInvalidate();
		return true;
	}
	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2, 
			float distanceX, float distanceY) {
		// movement is ignored until the accumulated distance reaches the threshold
		this.scrollXaccum += distanceX;
		this.scrollYaccum += distanceY;
		// Each accumulator is capped at plus or minus the threshold, and a distance passes only
		// while its accumulator is at a cap: with a threshold of 10, moves of 4 and 4 are dropped,
		// and the third (12, capped to 10) passes.
		if (this.scrollXaccum >= this.scrollThresholdPx){
			this.scrollXaccum = this.scrollThresholdPx;
		} else if (this.scrollXaccum <= -this.scrollThresholdPx){
			this.scrollXaccum = -this.scrollThresholdPx;
		} else {
			distanceX = 0f;
		}
		if (this.scrollYaccum >= this.scrollThresholdPx){
			this.scrollYaccum = this.scrollThresholdPx;
		} else if (this.scrollYaccum <= -this.scrollThresholdPx){
			this.scrollYaccum = -this.scrollThresholdPx;
		} else {
			distanceY = 0f;
		}
		if (this.currentScrollSafetyCount-- > 0){ return true; }
		if (distanceX > this.scrollDistanceMaxPx ){
			distanceX =    this.scrollDistanceMaxPx;
		}
		if (distanceX < -this.scrollDistanceMaxPx){
			distanceX = -this.scrollDistanceMaxPx;
		}
		if (distanceY > this.scrollDistanceMaxPx ){
			distanceY =    this.scrollDistanceMaxPx;
		} 
		if (distanceY < -this.scrollDistanceMaxPx){
			distanceY = -this.scrollDistanceMaxPx;
		}
		this.scrolling = true;
		// Distances have the opposite sign to the finger's movement, so dragging right gives a
		// negative distanceX and moves the picture right.
		this.displayRect.offset(-distanceX, -distanceY);
		clampRect(this.displayRect, this.boundHits);
		// When a horizontal edge is flush and the drag pulls past it, the parent may intercept
		// again and false is returned, so the parent can take the gesture.
		if (this.boundHits.right || this.boundHits.left){
			this.scrolling = false;
			if (
					(this.boundHits.left && distanceX < 0f)
				||  (this.boundHits.right && distanceX > 0f)
			){
				this.getParent().requestDisallowInterceptTouchEvent(false);
				this.postInvalidate();
				return false;
			}
		} else {
			this.getParent().requestDisallowInterceptTouchEvent(true);
		}
		this.postInvalidate();
		return true;
	}
	@Override
	public final boolean onScaleBegin(ScaleGestureDetector detector) {
		this.getParent().requestDisallowInterceptTouchEvent(true);
		this.scaling = true;
		// Both focus points start at the pinch centre, so the first onScale sees no focus
		// movement.
		if (detector.isInProgress()){
			this.prevFocusX = this.focusX = detector.getFocusX();
			this.prevFocusY = this.focusY = detector.getFocusY();
			this.scale = detector.getScaleFactor();
		}
		this.postInvalidate();
		return true;
	}
	@Override
	public final void onScaleEnd(ScaleGestureDetector detector) {
		this.scaling = false;
		this.currentScrollSafetyCount = 1;
		// A factor more than 0.05 away from 1 marks a real pinch, which stops onTouchEvent from
		// treating the lift as a two-finger tap; zoom then absorbs the factor before scale resets.
		if (Math.abs(1f - this.scale) > 0.05f){ this.scaleGestureSeen = true; }
		this.zoom = this.currentZoom();
		this.scale = 1f;
		// Zeroed focus values tell the next onScale that there is no previous focus yet.
		this.prevFocusX = this.prevFocusY = 0f;
		this.focusX = this.focusY = 0f;
		this.postInvalidate();
	}

	@Override
	public final boolean onScale(ScaleGestureDetector detector) {
		if (detector.isInProgress()){
			this.prevFocusX = this.focusX;
			this.prevFocusY = this.focusY;
			this.focusX = detector.getFocusX();
			this.focusY = detector.getFocusY();
			if (this.prevFocusX == 0f){
				this.prevFocusX = this.focusX;
			}
			if (this.prevFocusY == 0f){
				this.prevFocusY = this.focusY;
			}
			// Moving the pinch centre pans the picture by the same distance.
			this.displayRect.offset
				( this.focusX - this.prevFocusX
				, this.focusY - this.prevFocusY
				);
			float prevScale = this.currentZoom();
			this.scale = detector.getScaleFactor();
			// Caps the factor so zoom times scale stays within maxScale: zoom 2 with maxScale 3
			// stops scale at 1.5.
			float s = this.maxScale / this.zoom;
			if (this.scale > s){
				this.scale = s;
			}
			float dfx = this.focusX - this.displayRect.left;
			float dfy = this.focusY - this.displayRect.top;
			float newScale = this.currentZoom();
			this.displayRect.left   = (this.baseRect.left   * newScale);
			this.displayRect.top    = (this.baseRect.top    * newScale);
			this.displayRect.right  = (this.baseRect.right  * newScale);
			this.displayRect.bottom = (this.baseRect.bottom * newScale);
			this.displayRect.offsetTo
				(this.focusX - ((dfx / prevScale) * newScale), 
				 this.focusY - ((dfy / prevScale) * newScale)
				);
			this.clampRect(this.displayRect, this.boundHits);
		}
		// Returning false makes the detector keep measuring its factor from the start of the
		// pinch, which is why scale multiplies the unchanged zoom.
		return false;
	}
	private int lastPointerCount = 0;
	private boolean scaleGestureSeen = false;
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// The gesture detector sees events only while no pinch is in progress; the
		// non-short-circuit | makes sure the scale detector sees every event.
		boolean retVal = ((false == this.scaleDetector.isInProgress() 
				&& this.gestureDetector.onTouchEvent(event)
			) | this.scaleDetector.onTouchEvent(event));
		if (retVal){
			if (event.getPointerCount() == 1){
				final int action = event.getActionMasked();
		        switch (action){
		    		case MotionEvent.ACTION_CANCEL:
		    		case MotionEvent.ACTION_OUTSIDE:
		    		case MotionEvent.ACTION_UP:
		    			this.getParent().requestDisallowInterceptTouchEvent(false);
		    			this.scaling = false;
		    			this.scrolling = false;
		    			this.postInvalidate();
		    			// A lift right after a two-pointer event, with no pinch seen, counts as a
		    			// two-finger tap and is only logged; otherwise the pinch flag is cleared.
		    			if (this.lastPointerCount != 2 || this.scaleGestureSeen){
		    				this.scaleGestureSeen = false;
		    			} else {
		    				Log.i("PhotoViewTouch", "on2FingerTapConfirmed()");
		    			}
		    			break;
		        }
			}
			this.lastPointerCount = event.getPointerCount();
			return true;
		}
		this.lastPointerCount = event.getPointerCount();
		return super.onTouchEvent(event);
	}
	@Override
	public final synchronized boolean accept(Thumb source) {
		// Thumbs are matched by identity; emptying both rectangles makes the next updateLayout
		// refit and left-align the new picture.
		if (source == this.thumbSource){
			this.tiles = new PictureTiles(this, this.thumbSource.getBitmap2());
			this.alignLeft = true;
			this.displayRect.setEmpty();
			this.viewRect.setEmpty();
			this.postInvalidate();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Refused, returning false, while an animation runs; onDraw then drives each frame.
	 */
	private boolean startZoom(float zoom, float focusX, float focusY){
		if (this.animating == true){ return false; }
		this.animating  = true;
		this.targetZoom = zoom;
		this.animStartTime = System.currentTimeMillis();
		this.animFocusX = focusX;
		this.animFocusY = focusY;
		this.postInvalidate();
		return true;
	}
	private float currentZoom(){
		// Never below 1: zoom 2 with a pinch scale of 0.3 gives 0.6, raised to 1.
		float zoom = this.zoom * this.scale;
		if (zoom < 1f){ zoom = 1f; }
		return (zoom);
	}
	/**
	 * Per axis, a rect narrower than the view is centred and one wider is pushed so no gap shows
	 * at either side; boundHits records the edges that end up flush.
	 */
	private void clampRect(RectF rect, BoundHits boundHits){
		boundHits.reset();
		if (rect.width() == this.viewRect.width()){
			rect.left  = this.viewRect.left;
			rect.right = this.viewRect.right;
			boundHits.left  = true;
			boundHits.right = true;
		} else if (rect.width() < this.viewRect.width()){
			// A rect 600 wide at left 100 in a 1000 px view has centre 400, so align is 100, left
			// becomes 200, and only right is flagged; an already centred rect gets both flags.
			int align = this.viewRect.centerX() - ((int) Math.floor(rect.centerX()));
			rect.offset(align, 0);
			boundHits.left  = align <= 0;
			boundHits.right = align >= 0;
		} else {
			if (rect.left >= this.viewRect.left - 0f){
				rect.offset(this.viewRect.left - rect.left, 0);
				boundHits.left = true;
			}
			if (Math.abs(rect.left - this.viewRect.left) < 0f){
				rect.left = this.viewRect.left;
			}
			if (rect.right <= this.viewRect.right + 0f){
				rect.offset(this.viewRect.right - rect.right, 0);
				boundHits.right = true;
			}
			if (Math.abs(rect.right - this.viewRect.right) < 0f){
				rect.right = this.viewRect.right;
			}
		}
		if (rect.height() <= this.viewRect.height()){
			int align = this.viewRect.centerY() - ((int) Math.floor(rect.centerY()));
			rect.offset(0f, align);
			boundHits.top    = align <= 0;
			boundHits.bottom = align >= 0;
		} else {
			if (rect.top >= this.viewRect.top - 0f){
				rect.offset(0f, this.viewRect.top - rect.top);
				boundHits.top = true;
			}
			if (rect.bottom <= this.viewRect.bottom + 0f){
				rect.offset(0f, this.viewRect.bottom - rect.bottom);
				boundHits.bottom = true;
			}
		}
	}
	private synchronized void updateLayout(){
		if (this.tiles == null){ return; }
		int w = getMeasuredWidth(), h = getMeasuredHeight();
		// Refits when displayRect is empty or the measured size changed, resetting zoom and scale
		// before rebuilding baseRect.
		if (this.displayRect.isEmpty() 
			|| this.viewRect.width() != w 
			|| this.viewRect.height() != h
		){
			this.zoom = 1f; 
			this.scale = 1;
			this.viewRect.set(0, 0, w, h);
			this.tiles.fitToView(w, h);
			this.displayRect.set(this.tiles.getFullRect());
			if (this.displayRect.width() > this.viewRect.width()){
				if (this.alignLeft){
					this.displayRect.offsetTo(
						0f, this.displayRect.top
					);
				} else {
					this.displayRect.offsetTo(
						(this.viewRect.width() - this.displayRect.width()),
						this.displayRect.top
					);
				}
			}
			this.clampRect(this.displayRect, this.boundHits);
			this.baseRect.set(this.displayRect);
			// Pixel widths become zoom factors against the fitted width: a fitted width of 500 and
			// zoomInnerEdgeMaxPx of 1000 give doubleTapScale 2.
			this.doubleTapScale = this.tiles.scaleToView(this.zoomInnerEdgeMaxPx);
			this.maxScale       = this.tiles.scaleToView(this.zoomInnerEdgeMinPx);
		}
	}
	
}
