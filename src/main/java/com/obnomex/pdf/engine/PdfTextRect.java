/*
 * Extends RectF so a word can be used wherever a rectangle is taken, for example in contains hit
 * tests, while also keeping its text, offset and page size. Dividing a coordinate by pageWidth or
 * pageHeight gives its share of the page: left 150 on a width of 600 is a quarter of the way
 * across.
 */
package com.obnomex.pdf.engine;

import android.graphics.RectF;

/**
 * One word of a page's text: the word, where it starts in the page text, and its box in page units
 * with y growing downwards. pageWidth and pageHeight give the units the box is measured in.
 */
public final class PdfTextRect extends RectF {
	public final String text;
	public final int textOffset;
	public final float pageWidth;
	public final float pageHeight;

	public PdfTextRect(String text, int textOffset, float pageWidth, float pageHeight, float left, float top, float right, float bottom) {
		super(left, top, right, bottom);
		this.text = text;
		this.textOffset = textOffset;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
	}
}
