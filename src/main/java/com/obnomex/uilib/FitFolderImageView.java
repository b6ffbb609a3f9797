package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/** 
 * This class inherits from ImageView. It produces a simple matrix to scale the image with the width of the view.
 */

public class FitFolderImageView extends ImageView
{
	/**
	 * Every image is scaled uniformly so its width matches the measured view width, and the height
	 * follows the same scale.
	 */
	private Matrix scaleMatrix;
	
	public FitFolderImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public FitFolderImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// The scale is recomputed before layout because images set before measuring saw a measured
		// width of 0. A drawable without intrinsic width (a color) gets no matrix and fills the view.
		if(this.getDrawable() != null && this.getDrawable().getIntrinsicWidth() > 0)
		{
			int rawImgWidth = this.getDrawable().getIntrinsicWidth();
			int measWidth = this.getMeasuredWidth();
		
			// A 500 px image in a 1000 px view gives a scale of 2.
			float scale = (float) measWidth / (float) rawImgWidth;
			scaleMatrix = new  Matrix();
			scaleMatrix.setScale(scale, scale);
			this.setImageMatrix(scaleMatrix);
			setScaleType(ImageView.ScaleType.MATRIX);
		}
		super.onLayout(changed, l, t ,r, b);	
	}
	
	@Override
	public void setImageBitmap (Bitmap bm)
	{
		// Null images are passed straight through so the matrix is not computed from a missing
		// width.
		if(bm == null)
		{
			super.setImageBitmap(bm);
			return;
		}
		
		int rawImgWidth = bm.getWidth();
		int measWidth = this.getMeasuredWidth();
		
		// When this runs before measuring, the measured width is 0 and so the scale is 0 until
		// onLayout corrects it.
		float scale = (float)measWidth / (float)rawImgWidth;
		scaleMatrix = new Matrix();
		scaleMatrix.setScale(scale, scale);
		this.setImageMatrix(scaleMatrix);
		setScaleType(ImageView.ScaleType.MATRIX);
		super.setImageBitmap(bm);
	}
	
	@Override
	public void setImageDrawable(Drawable drawable)
	{
		if(drawable == null || drawable.getIntrinsicWidth() <= 0)
		{
			super.setImageDrawable(drawable);
			return;
		}
		
		int rawImgWidth = drawable.getIntrinsicWidth();
		int measWidth = this.getMeasuredWidth();
		
		float scale = (float)measWidth / (float)rawImgWidth;
		scaleMatrix = new Matrix();
		scaleMatrix.setScale(scale, scale);
		this.setImageMatrix(scaleMatrix);
		setScaleType(ImageView.ScaleType.MATRIX);
		super.setImageDrawable(drawable);
	}
}
