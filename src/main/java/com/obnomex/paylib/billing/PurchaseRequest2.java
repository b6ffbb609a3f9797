/*
 * Holds the data of one purchase request, namely the owner, sku, listener, product and tag, and
 * derives the store item type from the product. A product whose getPurchaseState equals
 * ProductType.SUBSCRIPTION maps to "subs", and anything else maps to "inapp".
 */
package com.obnomex.paylib.billing;

import com.obnomex.paylib.ProductItem;
import com.obnomex.paylib.ProductType;
import com.obnomex.paylib.PurchaseListener;

public final class PurchaseRequest2
{
	String					itemType;
	PurchaseListener	callback;
	ProductItem				product;
	String					sku;
	Object					tag;
	final PayLibGoogleApi3	owner;

	protected PurchaseRequest2( final PayLibGoogleApi3 owner, final String sku, final PurchaseListener callback, final ProductItem product, final Object tag )
	{
		this.owner = owner;
		this.sku = sku;
		this.callback = callback;
		this.product = product;
		this.tag = tag;
		String type;
		if ( product.getPurchaseState() == ProductType.SUBSCRIPTION )
		{
			type = "subs";
		}
		else
		{
			type = "inapp";
		}

		this.itemType = type;
	}
}
