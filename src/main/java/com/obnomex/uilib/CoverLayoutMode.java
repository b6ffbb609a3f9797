package com.obnomex.uilib;

/**
 * Layout modes of the cover flows, chosen from the measured view size. 0 is no mode, so a layout
 * before the first measure is caught.
 */
final class CoverLayoutMode
	{
	static final int PORTRAIT = 1;
	static final int LANDSCAPE = 2;
	}
