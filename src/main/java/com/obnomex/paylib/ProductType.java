/*
 * Integer codes for product kinds in a constants-only class; IN_APP shares the value 2 with
 * NON_CONSUMABLE, so the two compare equal.
 */
package com.obnomex.paylib;

/**
 * Kinds of store products, as held by ProductItem.getPurchaseState().
 */
public final class ProductType
{
	public static final int	CONSUMABLE		= 1;
	public static final int	NON_CONSUMABLE	= 2;
	public static final int	SUBSCRIPTION	= 3;
	public static final int	STORE			= 4;

	/**
	 * A one-time store item ("inapp"); the store does not tell consumable items apart.
	 */
	public static final int	IN_APP			= NON_CONSUMABLE;

	private ProductType()
	{
	}
}
