/*
 * Image view whose padding is adjusted by a DimenScaler built from its layout attributes, and
 * whose measure specs and margins go through the same scaler on every measure.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obnomex.util.DimenScaler;

public class DSImageView extends ImageView {
	protected DimenScaler dimenScaler;

	public DSImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Created after super, so the padding from XML is already set when it is scaled.
		this.dimenScaler = DimenScaler.create(context, attrs);
		this.dimenScaler.scalePadding(this);
	}

	public DSImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.dimenScaler = DimenScaler.create(context, attrs);
		this.dimenScaler.scalePadding(this);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Refreshes the scaler's display metrics and configuration, so the next measure uses the
		// changed screen.
		this.dimenScaler.setDisplayInfo(getContext().getResources()
				.getDisplayMetrics(), getContext().getResources()
				.getConfiguration());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Scaled specs replace the incoming ones before the superclass measures.
		widthMeasureSpec = this.dimenScaler.scaleWidthMeasureSpec(this,
				widthMeasureSpec);
		heightMeasureSpec = this.dimenScaler.scaleHeightMeasureSpec(this,
				heightMeasureSpec);
		this.dimenScaler.scaleMargins(this);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
