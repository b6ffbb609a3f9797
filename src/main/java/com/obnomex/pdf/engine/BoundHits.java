/*
 * Holds four flags recording which edges of a PdfView's bounds were hit; both the constructor and
 * reset() clear all four, and toString prints them.
 */
package com.obnomex.pdf.engine;

final class BoundHits {
	final PdfView view;
	boolean leftHit, rightHit, topHit, bottomHit;

	BoundHits(PdfView pView) {
		view = pView;

		leftHit = false;
		topHit = false;
		rightHit = false;
		bottomHit = false;
	}
	
	final void reset() {
		leftHit = false;
		topHit = false;
		rightHit = false;
		bottomHit = false;
	}

	@Override
	public final String toString() {
		return "BoundHits [left=" + leftHit + ", top=" + topHit + ", right=" + rightHit + ", bottom=" + bottomHit + "]";
	}	
	
	
}
