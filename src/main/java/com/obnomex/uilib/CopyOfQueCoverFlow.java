package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
 * Cover flow variant with no fling and no snapping. Geometry is rebuilt on every measure, and
 * scrolling is clamped at 0 only.
 */
public class CopyOfQueCoverFlow extends View implements GestureDetector.OnGestureListener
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
	protected FrameLayout container;
	protected CopyFlowAdapter pageSource;
	protected CopyFlowViewRecycler viewProvider;
	protected GestureDetector gestureDetector;
	protected Scroller scroller;
	protected float scrollOffset = 0f;
	protected boolean flinging;
	protected RectF itemBounds = new RectF();
	protected RectF sideBounds = new RectF();
	protected RectF containerBounds = new RectF();
	protected Rect srcRect = new Rect();
	protected float leftInset;
	protected float topInset;
	protected float rightInset;
	protected float bottomInset;
	protected float sideLeftInset;
	protected float sideTopInset;
	protected float sideRightInset;
	protected float sideBottomInset;
	protected float widthScale;
	protected float heightScale;
	protected float sideWidthScale;
	protected float sideHeightScale;
	protected float centerScale;
	protected float sideScale;
	protected float alphaFactor;
	protected float scrollFactor;
	protected int centerIndex;
	protected int sideIndex;

	// PUBLIC METHODS

	public CopyOfQueCoverFlow(Context context, AttributeSet attrs) 
		{
		super(context, attrs);
		// Default insets are fractions of the view size. For example, leftInset 0.15 on a 1000 px
		// width puts the container left edge at 150.
		initDefaults();
		}

	public CopyOfQueCoverFlow(Context context, AttributeSet attrs, int defStyle) 
		{
		super(context, attrs, defStyle);
		initDefaults();
		}

	private void initDefaults()
		{
				// Setup default values for display offset and scaling
			leftInset = 0.15f;
			topInset = 0.1f;
			rightInset = 0.15f;
			bottomInset = 0.2f;

			sideLeftInset = 0.15f;
			sideTopInset = 0.05f;
			sideRightInset = 0.1f;
			sideBottomInset = 0.05f;

			widthScale = 1f;
			heightScale = 0.75f;

			sideWidthScale = 0.6f;
			sideHeightScale = 0.6f;

			centerScale = 0.6f;
			sideScale = 0.6f;

			alphaFactor = 0.4f;
			scrollFactor = 0.5f;

			gestureDetector = new GestureDetector(getContext(), this);
			scroller = new Scroller(getContext());
		 	}


	private static float interpolate(float index, float range, float left, float right)
		{
		return left + ((right - left) * (range - index)) / range;
		}
			
	// GESTURE PROCESSING

	@Override
	public boolean onDown(MotionEvent e) 
		{
		// Startup event; always returns true so other events will be dispatched
		return true;
		}

	@Override
	protected void onDraw(Canvas canvas) 
		{
        	super.onDraw(canvas);
        	
		// Don't bother drawing before the adapter has been configured and the layout has been
		// initialized.
		if (viewProvider == null)
			{
			return;
			}
		
		// Compute the approximate index of the front-most view that should be rendered. Views
		// outside the presently interactive range will be skipped.
		Paint paint = new Paint();
		
		double fpage = scrollOffset / 100f;

		int page = (int) (Math.floor(fpage) + (fpage - Math.floor(fpage) > 0.5 ? 1 : 0));

		currentPage = page;

		// Within the first half of a page, drawing starts from sideIndex ahead. After that it
		// starts from centerIndex.
		boolean right = fpage - Math.floor(fpage) <= 0.5;	// True while the fractional offset has not passed half a page.

		// The fade and scale range spans one page for each view type after the first. With a
		// single view type the range is 0, which makes interpolate divide by zero.
		float range = (pageSource.getViewTypeCount() - 1) * 100f;

		// The index is capped at the last item so obtainView never gets an index past the end.
		int index = Math.min((right ? sideIndex : centerIndex) + page, ((pageSource.getCount() - 1)));

		int startIndex = index;

		RectF drawRect = new RectF();

		while (index >= page)
			{
			View view = viewProvider.obtainView(this.currentPage, index);
			
			// Determine the screen position of the current view index by honoring the derived
			// interpolation range from above.
			float position = index * 100f;
			int alpha = Math.round(interpolate(position - scrollOffset, 
	                						range, 
	                						255f, 
	                						alphaFactor * 255f));
			
			// A view behind the scroll position gives alpha above 255, so it fades out across the
			// first half page instead.
			if (alpha > 255)
				{
				alpha = Math.round(interpolate((float) (fpage - Math.floor(fpage)), 0.5f, 255f, 0f));
				}
			
			paint.setAlpha(alpha);

			// Compute the scaling factor for the projected view (assuming the center position
			// implies a 1x scaling factor).
			float scale = interpolate(position - scrollOffset, 
					range, 1f, layoutMode == CoverLayoutMode.PORTRAIT ? centerScale : sideScale);
			
			// Determine projected offset for the current view.
			float left = interpolate(position - scrollOffset,
									range,
									itemBounds.left, sideBounds.left);
			float top = interpolate(position - scrollOffset,
					range,
					itemBounds.top, sideBounds.top);
									
			drawRect.set(itemBounds);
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

			canvas.drawBitmap(buffer, srcRect, drawRect, paint);
	            
			index--;
			}
		}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) 
		{
		return true;
		}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
		{
        	super.onLayout(changed, l, t, r, b);
        	
        	// Keep center item centered, for now.
		int left = (viewWidth - itemWidth) / 2;
		int top = (viewHeight - itemHeight) / 2;
        		
		// Depends on onMeasure having created the container, because it is null until then.
		container.layout(left, top, left + itemWidth, top + itemHeight);
		}

	@Override
	public void onLongPress(MotionEvent e) 
		{
		// No-op
		}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
		{
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        	// Calculate the effective view real estate to back implementation layout decisions.
        	viewWidth = getMeasuredWidth();
        	viewHeight = getMeasuredHeight();
        	layoutMode = viewWidth > viewHeight ? CoverLayoutMode.LANDSCAPE : CoverLayoutMode.PORTRAIT; 
        	// A new container is created on every measure pass.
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

				itemBounds.set(0f, 0f, itemWidth, itemHeight);
				sideBounds.set(0f, 0f, itemWidth, itemHeight);

				sideBounds.left *= centerScale;
				sideBounds.top *= centerScale;
				sideBounds.right *= centerScale;
				sideBounds.bottom *= centerScale;

				itemBounds.offsetTo(
					containerBounds.left + (containerBounds.width() - itemBounds.width()) / 2f, 
					containerBounds.bottom - itemBounds.height());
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
				
				itemBounds.set(0f, 0f, itemWidth, itemHeight);
				sideBounds.set(0f, 0f, itemWidth, itemHeight);

				sideBounds.left *= sideScale;
				sideBounds.top *= sideScale;
				sideBounds.right *= sideScale;
				sideBounds.bottom *= sideScale;
		                
				itemBounds.offsetTo(
					containerBounds.left,
					containerBounds.bottom - itemBounds.height());
				sideBounds.offsetTo(
					containerBounds.right - sideBounds.width(),
					containerBounds.top);
					
				break;
				}
                
                    default:
                    	throw new IllegalStateException();
        		}

        	// Define the measurement parameters using the current view bounds as exact reference.
		widthSpec = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY);
		heightSpec = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);
		
		container.measure(widthSpec, heightSpec);
		}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) 
		{
		// Transform the distance into the expected movement depending on the layout mode.
		if (layoutMode == CoverLayoutMode.PORTRAIT)
			{
			float prev = scrollOffset;
			
			scrollOffset -= (scrollFactor * distanceY);
			
			if (scrollOffset < 0f)
				{
				scrollOffset = 0f;
				}
			
			if (prev == scrollOffset)
				{
				return true;
				}
			}
		else
			{
			float prev = scrollOffset;
			
			scrollOffset += scrollFactor * (distanceX - distanceY) / 2f;
			
			if (scrollOffset < 0f)
				{
				scrollOffset = 0f;
				}
			
			if (prev == scrollOffset)
				{
				return true;
				}
			}
		
		postInvalidate();
		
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
		// Taps are never reported as handled.
		return false;
		}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
		{
		return gestureDetector.onTouchEvent(event);
		}


	}
