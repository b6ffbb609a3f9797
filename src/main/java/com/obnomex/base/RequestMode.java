package com.obnomex.base;

/**
 * Integer request mode constants; GET is 1 and HEAD is 4.
 */
public final class RequestMode
{
	public static final int MODE_HEAD = 4;
	public static final int MODE_GET = 1;
	public static final int MODE_DELETE = 5;
	public static final int MODE_POST = 2;
	public static final int MODE_PUT = 3;
	
	private static final int[] VALUES = new int[]{1, 2, 3, 4, 5};

	protected RequestMode() {
	}
}
