/*
 * Integer codes 1 to 5 for icon placement, held in a class that cannot be instantiated.
 */
package com.obnomex.p4p.media;

/**
 * Where an IconOverlay draws its icon inside the media rect.
 */
public final class OverlayPosition {
	public final static int CENTER = 1;
	public final static int TOP_LEFT = 2;
	public final static int TOP_RIGHT = 3;
	public final static int BOTTOM_LEFT = 4;
	public final static int BOTTOM_RIGHT = 5;

	private OverlayPosition() {
	}
}
