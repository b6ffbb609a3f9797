/*
 * Flags which edges of the view a clamped picture rectangle touches; PictureView's clampRect
 * resets and sets them, and its gesture handlers read them.
 */
package com.obnomex.util.gui;

final class BoundHits {
	final PictureView 
	                 view;
	boolean          left, top, right, bottom;
	
	final void    reset() {
		this.left = this.top = this.right = this.bottom = false;
	}
	@Override
	public final String toString() {
		return (
				"BoundHits [left="
				+ this.left + ", top=" + this.top + ", right="
				+ this.right + ", bottom=" + this.bottom + "]"
		);
	}
	BoundHits(PictureView view) {
		this.view = view;
		this.reset();
	}

}
