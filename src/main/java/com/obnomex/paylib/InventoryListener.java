/*
 * One-method callback through which a PayLib inventory query hands back its loaded ProductItem
 * list.
 */
package com.obnomex.paylib;

import java.util.List;

/**
 * Receives the store details of the products asked for with PayLib.queryInventory. Products the
 * store does not know are missing from the list; the list is empty when the store is unavailable.
 */
public interface InventoryListener
{
	void onInventoryLoaded(List<ProductItem> items);
}
