/*
 * Custom-font text view whose padding and text size are adjusted by a DimenScaler built from its
 * layout attributes, and whose measure specs and margins go through the same scaler on every
 * measure.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.obnomex.util.DimenScaler;
import com.obnomex.util.gui.CustomFontTextView;

public class DSCustomFontTextView extends CustomFontTextView {
	protected DimenScaler dimenScaler;

	public DSCustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// super runs first, so the padding and text size read from XML are already set when the
		// scaler adjusts them.
		dimenScaler = DimenScaler.create(context, attrs);
		this.dimenScaler.scalePadding(this);
		this.dimenScaler.scaleTextSize(this);
	}

	public DSCustomFontTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		dimenScaler = DimenScaler.create(context, attrs);
		this.dimenScaler.scalePadding(this);
		this.dimenScaler.scaleTextSize(this);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Gives the scaler the current display metrics and configuration, so later measures use
		// the changed screen.
		this.dimenScaler.setDisplayInfo(getContext().getResources()
				.getDisplayMetrics(), getContext().getResources()
				.getConfiguration());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The specs are replaced before super.onMeasure, so the superclass measures against the
		// scaled values.
		widthMeasureSpec = this.dimenScaler.scaleWidthMeasureSpec(this,
				widthMeasureSpec);
		heightMeasureSpec = this.dimenScaler.scaleHeightMeasureSpec(this,
				heightMeasureSpec);
		this.dimenScaler.scaleMargins(this);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
