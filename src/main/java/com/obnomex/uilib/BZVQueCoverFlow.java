package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Cover flow view that draws adapter views from their drawing caches. The scroll position counts
 * 100 units per page, so 250 means halfway between page 2 and page 3.
 */
public class BZVQueCoverFlow extends View implements GestureDetector.OnGestureListener
	{

	// INSTANCE FIELDS

	protected int currentPage = 0;
	protected int viewWidth;
	protected int viewHeight;
	protected int layoutMode;
	protected int widthSpec;
	protected int heightSpec;
	protected int itemWidth;
	protected int itemHeight;
	protected int extraPages;		// Defines how many pages need to be generated.
	protected int sidePages;		// Defines how many pages will be shown aside the one in the center.
	protected FrameLayout container = null;
	protected FlowAdapter pageSource;
	protected FlowViewRecycler adapter;
	protected Paint paint = new Paint();
	protected GestureDetector gestureDetector;
	protected Scroller scroller;
	protected RectF drawRect = new RectF();
	protected Rect srcRect = new Rect();
	protected float scrollPosition = 0f;
	protected float maxOffset;
	protected float minOffset;
	protected float lastDelta = 0;
	protected RectF centerBounds = new RectF();
	protected RectF sideBounds = new RectF();
	protected RectF containerBounds = new RectF();
	protected float leftInset = 0f;
	protected float topInset = 0f;
	protected float rightInset = 0.005f;
	protected float bottomInset = 0f;
	protected float sideLeftInset = 0f;
	protected float sideTopInset = 0f;
	protected float sideRightInset = 0.005f;
	protected float sideBottomInset = 0f;
	protected float widthScale = 1f;
	protected float heightScale = 1f;
	protected float sideWidthScale = 1f;
	protected float sideHeightScale = 1f;
	protected float centerScale = 0.7f;
	protected float sideScale = 0.7f;
	protected float alphaFactor = 0.9f;
	protected float scrollFactor = 0.5f;	// Defines the relationship between gesture movement and content offset
	protected int sideCount = 1;			// Defines how many pages will be shown aside the one in the center.
	protected int frameDelay = 20;
	protected boolean scrolling; // Set to true while the view is scrolling from one page to another.

	// PUBLIC METHODS

	public BZVQueCoverFlow(Context context, AttributeSet attrs) 
		{
		this(context, attrs, 0);
		}

	public BZVQueCoverFlow(Context context, AttributeSet attrs, int defStyle) 
		{
		super(context, attrs, defStyle);

		gestureDetector = new GestureDetector(getContext(), this);
		scroller = new Scroller(getContext());
		}

	// INTERNAL UTILITY

	private float clampOffset(float offset)
		{
		// Keeps an offset between minOffset and maxOffset, which onLayout sets to allow a small
		// overscroll at both ends.
		if (offset < minOffset)
			{
			return minOffset;
			}
		else if (offset > maxOffset)
			{
			return maxOffset;
			}
		
		return offset;
		}

	/**
	 * Linear blend that gives right when index is 0 and left when index equals range. For example,
	 * index 50, range 100, left 255 and right 127.5 gives about 191. A range of 0 divides by zero.
	 */
	private static float interpolate(float index, float range, float left, float right)
		{
		return left + ((right - left) * (range - index)) / range;
		}



	/**
	 * Moves of 100 units or less, one page or a backward move, take 500 ms. Longer forward moves
	 * take 1500 ms.
	 */
	private static int scrollDuration(int offset) {
		if (offset <= 100f) {
			return 500;
		} else {
			return 1500;
		}
	};

		/**
		 * Animates the scroll position to exactly currentPage * 100 once a touch ends.
		 */
		private void snapToPage()
			{
			// If a scroll operation was already in progress at the time of this call, no further
			// action is required.
			if (scrolling)
				{
				return;
				}

			// Determine the difference between the requested offset and the offset the scroller
			// currently represents.
			int pageOffset = (int)(currentPage * 100f);
			int currentPageOffset = Math.round(scrollPosition);

			int move = pageOffset - currentPageOffset;

			if (move == 0)
				{
				// In snapping, we are guaranteed to either be aligned to the desired offset already
				// or still scrolling toward it.
				scrollPosition = currentPage * 100f;

				scrolling = false;
				}
			else
				{
				// Dispatch a new scroll operation through the scroller.
				scroller.startScroll(currentPageOffset, 0, move, 0, scrollDuration(move));
				// move is never 0 in this branch, so scrolling is always set to true here.
				scrolling = move != 0;
				}

			postInvalidate();
			}

	// CALLBACK BUSINESS

	private synchronized void notifyPageChanged(int currentPage, boolean settled) 
		{
		// Dispatch a notification through the client-provided callback.
		if (settled)
			{
			lastDelta = 0;
			}

		// The client callback is posted to the UI thread instead of being called while drawing.
		post(new FlowSettleRunnable(this, currentPage, settled));
		}

	/**
	 * Sends a scroll delta only when its direction changes from the last one sent, so a steady
	 * drag produces one notification.
	 */
	private synchronized void dispatchScroll(float delta)
		{
		if (lastDelta < 0 && delta < 0)
			{
			// Stop duplicate updates.
			return;
			}
		else if (lastDelta > 0 && delta > 0)
			{
			// Stop duplicate updates.
			return;
			}

		lastDelta = delta;

		post(new FlowScrollRunnable(this, delta));
		}

	// GESTURE PROCESSING
	
	@Override
	public boolean onDown(MotionEvent e) {
		// Startup event; always returns true so other events will be dispatched
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) 
		{
        	super.onDraw(canvas);
        	
		// Don't bother drawing before the adapter has been configured and the layout has been
		// initialized.
		if (adapter == null)
			{
			if (isInEditMode())
				{
				// Show editor helper rectangles.
				Paint p = new Paint();
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(3f);
				p.setColor(Color.GREEN);

				canvas.drawRect(containerBounds, p);

				p.setStrokeWidth(2f);
				p.setColor(Color.BLUE);

				canvas.drawRect(sideBounds, p);

				p.setColor(Color.RED);

				canvas.drawRect(centerBounds, p);
				}
			return;
			}

		// Flag indicating that the scroller is completely at an "even" page (without fractional
		// offsets).
		boolean atPage = Math.abs(scrollPosition % 100f) < 0.001f;

		// Ensure that the scroller has finished evaluation and applies its offset data before any
		// drawing operations query the current scroll state.
		if (scrolling)
			{
				if(scroller.computeScrollOffset())
					postInvalidateDelayed (20L);

				// The scroller runs along the x axis only. Its value is clamped so a fling cannot
				// move past the overscroll limits.
				scrollPosition = clampOffset(scrollPosition = scroller.getCurrX());
				atPage = Math.abs(scrollPosition % 100f) < 0.001f;

			if (scroller.isFinished())
				{
				// If the scrolling operation has progressed to finished state, mark the scrolling
				// state as finished to allow new events to be fired and dispatch notifications.
				scrolling = false;

				if (atPage)
					{
					notifyPageChanged(currentPage, true);
					}
				else
					{
					// Align the view to the current page.
					snapToPage();
					}
				}
			}

		// Compute the approximate index of the front-most view that should be rendered. Views
		// outside the presently interactive range will be skipped.
		scrollPosition = clampOffset(scrollPosition);
		float fpage = scrollPosition / 100f;
		float floor = (float)Math.floor(fpage);
		float partial = fpage - floor;

		// Rounds to the nearest page, with an exact half rounding down. For example, 1.5 gives
		// page 1 and 1.51 gives page 2.
		int page = (int) (floor + (partial > 0.5 ? 1 : 0));

		float range = sideCount * 100f;

		// The page change is reported as settled only when the position is exactly on a page.
		if(currentPage != page)
			notifyPageChanged(page, atPage);

		currentPage = page;

		if (currentPage < 0)
			{
			currentPage = 0;
			}

		// Draws from the last visible index back down to page, so the centre view is painted last
		// and sits on top. The end is capped at the last adapter item.
		int index = Math.min(page + extraPages, ((pageSource.getCount() - 1)));

		int startIndex = index;

		while (index >= page)
			{
			View view = adapter.obtainView(this.currentPage, index);

			if (view == null)
				{
				index--;
				continue;
				}
			
			// Determine the screen position of the current view index by honoring the derived
			// interpolation range from above.
			float position = index * 100f;
			int alpha = Math.round(interpolate(position - scrollPosition,
												layoutMode == CoverLayoutMode.PORTRAIT ? range : range,
												255f, 
												alphaFactor * 255f));

			// At the far end of the visible range, the outermost view fades in across the second
			// half of a page.
			if (index == startIndex && startIndex - page >= sideCount && partial >= 0.5f)
				{
				// When reaching a wall, fade the last view out.
				alpha = Math.round((alphaFactor * 255f) * (partial - 0.5f) / 0.5f);
				}
			else if (index == page && alpha > 255)
				{
				alpha = Math.round(interpolate(partial, 0.5f, 255f, 0f));
				}
			
			paint.setAlpha(alpha);

			// Compute the scaling factor for the projected view (assuming the center position
			// implies a 1x scaling factor).
			float scale = interpolate(position - scrollPosition, 
									layoutMode == CoverLayoutMode.PORTRAIT ? range : range, 1f, layoutMode == CoverLayoutMode.PORTRAIT ? centerScale : sideScale);
			
			// Determine projected offset for the current view.
			float left = interpolate(position - scrollPosition,
									layoutMode == CoverLayoutMode.PORTRAIT ? range : range,
									centerBounds.left, sideBounds.left);
			float top = interpolate(position - scrollPosition,
									layoutMode == CoverLayoutMode.PORTRAIT ? range : range,
									centerBounds.top, sideBounds.top);
									
			drawRect.set(centerBounds);
			drawRect.left *= scale;
			drawRect.top *= scale;
			drawRect.right *= scale;
			drawRect.bottom *= scale;
			drawRect.offsetTo(left, top);
						
			if (view.getDrawingCache() == null ||
				view.getDrawingCache().isRecycled())
				{
				view.buildDrawingCache();
				}
		                		                
			// Draw the extracted view into this parent canvas according to the previously set
			// position and opacity.    
			Bitmap buffer = view.getDrawingCache();

			srcRect.set(0, 0, buffer.getWidth(), buffer.getHeight());

			canvas.drawBitmap(view.getDrawingCache(), srcRect, drawRect, paint);
	            
			index--;
			}
		}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) 
		{
		// Calculate the fling intensity from the drag direction.
		float fling = (velocityY - velocityX) / 2f;
			
		fling *= scrollFactor;

		// Compute the minimum and maximum extent of the current scrolling window and ensure that it
		// does not "over-scroll" beyond the content edges. 
		int minX = Math.round(
			clampOffset(
				Integer.MIN_VALUE));
		
		int maxX = Math.round(
			clampOffset(
				Integer.MAX_VALUE));
		
		// Grab the current position as origin for the fling.
		int x = Math.round(scrollPosition);

		// Set a new fling using the computed parameters and mark the current state as "scrolling"
		// for evaluation.
		scroller.fling(x,
				0, Math.round(fling), 0,
				minX, maxX, 0, 0);

		scrolling = true;

		postInvalidate();
		
		return true;
		}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
		{
        	super.onLayout(changed, l, t, r, b);
        	
       	        // Geometry is rebuilt only when the layout changes or on the first pass, because a
       	        // new container is created every time.
       	        if (changed || container == null) 
       	        	{
				if (pageSource != null)
					{
					// The parameter values are kept as currently set.
					int leftInsetParam = CoverFlowParams.leftInset;
					leftInset = leftInset;
					int topInsetParam = CoverFlowParams.topInset;
					topInset = topInset;
					int rightInsetParam = CoverFlowParams.rightInset;
					rightInset = rightInset;
					int bottomInsetParam = CoverFlowParams.bottomInset;
					bottomInset = bottomInset;
					int sideLeftInsetParam = CoverFlowParams.sideLeftInset;
					sideLeftInset = sideLeftInset;
					int sideTopInsetParam = CoverFlowParams.sideTopInset;
					sideTopInset = sideTopInset;
					int sideRightInsetParam = CoverFlowParams.sideRightInset;
					sideRightInset = sideRightInset;
					int sideBottomInsetParam = CoverFlowParams.sideBottomInset;
					sideBottomInset = sideBottomInset;
					int widthScaleParam = CoverFlowParams.widthScale;
					widthScale = widthScale;
					int heightScaleParam = CoverFlowParams.heightScale;
					heightScale = heightScale;
					int sideWidthScaleParam = CoverFlowParams.sideWidthScale;
					sideWidthScale = sideWidthScale;
					int sideHeightScaleParam = CoverFlowParams.sideHeightScale;
					sideHeightScale = sideHeightScale;
					int centerScaleParam = CoverFlowParams.centerScale;
					centerScale = centerScale;
					int sideScaleParam = CoverFlowParams.sideScale;
					sideScale = sideScale;
					int alphaFactorParam = CoverFlowParams.alphaFactor;
					alphaFactor = alphaFactor;
					int scrollFactorParam = CoverFlowParams.scrollFactor;
					scrollFactor = scrollFactor;
					int sideCountParam = CoverFlowParams.sideCount;
					sideCount = sideCount;
					int frameDelayParam = CoverFlowParams.frameDelay;
					frameDelay = frameDelay;

					// Reserve 0.3p for overscrolling
					maxOffset = ((pageSource.getCount() + 0.3f) - 1) * 100f;
					minOffset = -40f; // Reserve 0.4p for overscrolling

					// Recycler capacity is twice the side count, but never more than the number of
					// items.
					adapter = new FlowViewRecycler(this, Math.min(sideCount * 2, pageSource.getCount()));
					// Both sidePages and extraPages come from sideCount. With sideCount 1,
					// extraPages is 1 and the current page plus one side page are drawn.
					extraPages = (sidePages = sideCount);
					}

            	    	container = new FrameLayout(getContext());

	            	// Define the layout rectangles depending on the assigned layout mode. This involves
	            	// pre-calculating the conversions between screen space and content/layout space
	            	// descriptions given by the caller, preparing for a unified drawing process.  
	            	switch (layoutMode)
	            		{
	            		case CoverLayoutMode.PORTRAIT:   
	            			{
					containerBounds.left = viewWidth * leftInset;
					containerBounds.right = viewWidth * (1f - rightInset);
					containerBounds.top = viewHeight * topInset;
					containerBounds.bottom = viewHeight * (1f - bottomInset);
			
					itemWidth = Math.round(containerBounds.width() * widthScale);
					itemHeight = Math.round(containerBounds.height() * heightScale);

					centerBounds.set(0f, 0f, itemWidth, itemHeight);
					sideBounds.set(0f, 0f, itemWidth, itemHeight);

					sideBounds.left *= centerScale;
					sideBounds.top *= centerScale;
					sideBounds.right *= centerScale;
					sideBounds.bottom *= centerScale;

					// The centre item sits at the bottom of the container, centred horizontally.
					// Side items shrink by centerScale and sit at the top.
					centerBounds.offsetTo(
						containerBounds.left + (containerBounds.width() - centerBounds.width()) / 2f, 
						containerBounds.bottom - centerBounds.height());
					sideBounds.offsetTo(
						containerBounds.left + (containerBounds.width() - sideBounds.width()) / 2f,
						containerBounds.top);
					
					break;
							}
	                
	            		case CoverLayoutMode.LANDSCAPE:  
					{
					containerBounds.left = viewWidth * sideLeftInset;
					containerBounds.right = viewWidth * (1f - sideRightInset);
					containerBounds.top = viewHeight * sideTopInset;
					containerBounds.bottom = viewHeight * (1f - sideBottomInset);
					
					itemWidth = Math.round(containerBounds.width() * sideWidthScale);
					itemHeight = Math.round(containerBounds.height() * sideHeightScale);
				
					centerBounds.set(0f, 0f, itemWidth, itemHeight);
					sideBounds.set(0f, 0f, itemWidth, itemHeight);

					sideBounds.left *= sideScale;
					sideBounds.top *= sideScale;
					sideBounds.right *= sideScale;
					sideBounds.bottom *= sideScale;
		                
					centerBounds.offsetTo(
						containerBounds.left,
						containerBounds.bottom - centerBounds.height());
					sideBounds.offsetTo(
						containerBounds.right - sideBounds.width(),
						containerBounds.top + (centerBounds.height() - sideBounds.height()) * 0.3f);
					
					break;
					}
	                
                    // layoutMode is set in onMeasure. Reaching this branch means layout ran before
                    // any measure.
                    default:
                    	throw new IllegalStateException();
	            	}

			// Define the measurement settings using the current view bounds as value limit.
			widthSpec = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.AT_MOST);
			heightSpec = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.AT_MOST);

			container.measure(widthSpec, heightSpec);

			// Keep center item centered, for now.
			int left = (viewWidth - itemWidth) / 2;
			int top = (viewHeight - itemHeight) / 2;
                		
			container.layout(left, top, left + itemWidth, top + itemHeight);
       	        	}
		}

	@Override
	public void onLongPress(MotionEvent e) {
		// No-op
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // Calculate the effective view real estate to back implementation layout decisions.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        // A square view counts as portrait.
        layoutMode = viewWidth > viewHeight ? CoverLayoutMode.LANDSCAPE : CoverLayoutMode.PORTRAIT; 
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		scrolling = false;

		// Drags are mapped to a single axis, just like flings.
		float mag = (distanceX - distanceY) / 2f;
		
		mag *= scrollFactor;

		// Clamp offset to allow neither under- nor over-scrolling.
		float prevX = scrollPosition;
		scrollPosition += mag;
		scrollPosition = clampOffset(scrollPosition);

		// Redraws and notifies only when clamping left some movement, so pushing against an edge
		// does nothing.
		if (prevX != scrollPosition)
			{
			dispatchScroll(scrollPosition - prevX);

			postInvalidate();
			}

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) 
	{
		// No-op
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) 
	{
		// A tap counts as handled only when it falls inside the centre item.
		return centerBounds.contains(e.getX(), e.getY());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
		{
		boolean value = gestureDetector.onTouchEvent(event);
				
		// Snapping happens only when a single pointer is down, which keeps multi-touch releases
		// from snapping early.
		if (event.getPointerCount() == 1)
			{
			int evt = event.getActionMasked();
			
			// Process touch/release events when only a single pointer is present. Release events
			// (mouse up, cancel) are always subject to moving to the expected position.
			switch (evt)
				{
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_UP:
					snapToPage();
				}
			}

		return value;
		}

}
