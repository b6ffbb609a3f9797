/*
 * Holds one purchase request for a GooglePlayPayLib client: item id, listener, product and an
 * extra object, plus a billing type derived from the product, "subs" for subscriptions and "inapp"
 * otherwise.
 */
package com.obnomex.paylib.billing;

import com.obnomex.paylib.ProductItem;
import com.obnomex.paylib.ProductType;
import com.obnomex.paylib.PurchaseListener;

public final class PurchaseRequest
{
	final GooglePlayPayLib client;
	
	String itemId;
	String itemType;
	PurchaseListener listener;
	ProductItem item;
	Object extra;

	protected PurchaseRequest(GooglePlayPayLib cl, String itemId, PurchaseListener listener, ProductItem item, Object extra)
	{
		client = cl;
		
		this.itemId = itemId;
		this.listener = listener;
		this.item = item;
		this.extra = extra;
		this.itemType = (item.getPurchaseState() == ProductType.SUBSCRIPTION) ? "subs" : "inapp";
	}
}
