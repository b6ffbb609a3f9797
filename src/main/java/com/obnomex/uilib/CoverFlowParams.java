/*
 * Names the indices 0 to 17 of the cover flow's layout parameters, one per slot with no gaps or
 * repeats.
 */
package com.obnomex.uilib;

/**
 * Indices of the cover flow's layout parameters, in the order BZVQueCoverFlow applies them.
 */
final class CoverFlowParams
	{
	/**
	 * The two groups of four insets each follow the order left, top, right, bottom: first the
	 * plain insets, then the side ones from 4.
	 */
	static final int leftInset = 0;
	static final int topInset = 1;
	static final int rightInset = 2;
	static final int bottomInset = 3;
	static final int sideLeftInset = 4;
	static final int sideTopInset = 5;
	static final int sideRightInset = 6;
	static final int sideBottomInset = 7;
	static final int widthScale = 8;
	static final int heightScale = 9;
	static final int sideWidthScale = 10;
	static final int sideHeightScale = 11;
	static final int centerScale = 12;
	static final int sideScale = 13;
	static final int alphaFactor = 14;
	static final int scrollFactor = 15;
	static final int sideCount = 16;
	static final int frameDelay = 17;
	}
