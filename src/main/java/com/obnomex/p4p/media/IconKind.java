/*
 * Integer codes for the main and special icon types, also gathered in a private array.
 */
package com.obnomex.p4p.media;

@SuppressWarnings("unused")
public final class IconKind {
	public final static int TYPE_MAIN = 1;
	public final static int TYPE_SPECIAL = 2;

	private final static int[] TYPES = {TYPE_MAIN, TYPE_SPECIAL};

	protected IconKind() {
	}
}
