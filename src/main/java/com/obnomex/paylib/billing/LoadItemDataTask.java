/*
 * Looks up store listings for a set of product SKUs on a background thread and hands the resulting
 * ProductItem list to an InventoryListener on the UI thread. The constructor maps each SKU to its
 * service form and sorts it into an in-app list or a subscription list, using the client's
 * config-key check to pick subscriptions. onPreExecute starts binding the billing service if it is
 * not yet bound, loadItems queries both lists in batches through client.billingService, and
 * onPostExecute passes whatever was collected to the callback. Failed batches are logged or
 * skipped, so the callback can receive a partial or empty list.
 */
package com.obnomex.paylib.billing;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.obnomex.paylib.InventoryListener;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.ProductItem;
import com.obnomex.paylib.ProductType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class LoadItemDataTask extends AsyncTask
{
	final GooglePlayPayLib client;

	protected ArrayList<String> inappSkus = new ArrayList<String>();
	protected ArrayList<String> subsSkus = new ArrayList<String>();
	protected InventoryListener callback;

	protected LoadItemDataTask(GooglePlayPayLib cl, List<String> items, InventoryListener callback)
	{
		client = cl;

		// Each SKU is lowercased when no mapper is set and translated by the mapper otherwise;
		// this mapped form is what the billing service is queried with.
		for (String sku : items)
		{
			if (PayLib.getSkuMapper() == null)
			{
				sku = sku.toLowerCase();
			}
			else
			{
				sku = PayLib.getSkuMapper().toServiceSku(sku);
			}

			// SKUs the client has a config key for are treated as subscriptions and get the
			// configured suffix appended, which the subscription pass strips off again with
			// stripSuffix. All other SKUs go to the in-app list.
			if (client.hasConfigKey(sku))
			{
				sku = client.appendConfigSuffix(sku);
				subsSkus.add(sku);
			}
			else
			{
				inappSkus.add(sku);
			}
		}

		this.callback = callback;
	}

	/**
	 * Runs on the UI thread before doInBackground and only starts a bind, so loadItems has to wait
	 * for the service before using it.
	 */
	final protected void onPreExecute()
	{
		if (client.billingService == null)
		{
			client.bindBillingService();
		}
	}

	/**
	 * Builds the product list in two passes, in-app SKUs first and subscription SKUs second, so
	 * results arrive in that order and, within a pass, in the order the service returns them.
	 */
	private List<ProductItem> loadItems()
	{
		// -----------------------------------------------------------
		// Load "INAPP" items
		// -----------------------------------------------------------

		List<ArrayList<String>> packets = new ArrayList<ArrayList<String>>();
		// Query in batches of 20 items
		final int maxRequest = 20;

		// Splits inappSkus into batches of at most 20; for example 45 SKUs give the ranges [0,20),
		// [20,40) and [40,45). Each range is copied into an ArrayList because
		// Bundle.putStringArrayList takes an ArrayList, not the List view that subList returns.
		for (int index = 0; index < inappSkus.size(); index += maxRequest)
		{
			int lastIndex = index + maxRequest;
			// Last set of skus
			if (lastIndex > inappSkus.size())
			{
				lastIndex = inappSkus.size();
			}
			List<String> skus = inappSkus.subList(index, lastIndex);
			packets.add(new ArrayList<String>(skus));
		}

		List<ProductItem> obnomex = new ArrayList<ProductItem>();

		for (final ArrayList<String> skus : packets)
		{
			try
			{
				// Wait for the service to be available
				client.waitForService();

				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", skus);
				// Version 3 request for the "inapp" type; the reply bundle carries RESPONSE_CODE
				// and, when that is 0, a DETAILS_LIST holding one JSON string per SKU the store
				// knows.
				Bundle skuDetails = client.billingService.getSkuDetails(3,
						client.context.getPackageName(), "inapp", querySkus);

				// Any nonzero response code drops the whole batch without logging.
				if (skuDetails.getInt("RESPONSE_CODE") == 0)
				{
					ArrayList<String> responseList = skuDetails
							.getStringArrayList("DETAILS_LIST");

					for (String thisResponse : responseList)
					{
						JSONObject object = new JSONObject(thisResponse);
						String sku = object.getString("productId");
						String price = object.getString("price");
						String title = object.getString("title");
						String description = object.getString("description");
						String type = object.getString("type");

						// Map service specific SKUs to abstract SKUs.
						if (PayLib.getSkuMapper() != null)
						{
							// Converts the service SKU back to the caller's abstract SKU; without
							// a mapper the lowercased form from the constructor is what the
							// listener sees.
							sku = PayLib.getSkuMapper().toAbstractSku(sku);
						}

						// The product type comes from the JSON "type" field, not from the list the
						// SKU was queried in.
						int purchaseType = (type.equals("subs")) ? ProductType.SUBSCRIPTION
								: ProductType.IN_APP;
						ProductItem iap = new ProductItem(sku, purchaseType,
								false);
						iap.setTitle(title);
						iap.setDescription(description);

						try
						{
							// Preferred price path: price_amount_micros divided by one million, so
							// 1990000 micros becomes 1.99.
							double amount = Double.parseDouble(object
									.getString("price_amount_micros"));
							iap.setPrice(price,
									object.getString("price_currency_code"),
									amount / 1000000.0);
						}
						catch (Throwable t)
						{
							// Fallback when the micros field or currency code is missing or cannot
							// be parsed: the raw strings are passed on, with "EUR" and "0" as
							// defaults.
							iap.setPriceFromMicros(
									price,
									object.optString("price_currency_code",
											"EUR"),
									object.optString("price_amount_micros", "0"));
						}

						obnomex.add(iap);
					}
				}
			}
			catch (Throwable t)
			{
				// An exception anywhere in a batch, including bad JSON in one entry, abandons the
				// rest of that batch; items already added from it stay in the list.
				Log.e("PayLib",
						"LoadItemDataTask.doInBackground(...) for " + skus, t);
			}
		}
		// -----------------------------------------------------------

		// -----------------------------------------------------------
		// Load "SUBS" items
		// -----------------------------------------------------------

		packets.clear();
		// Query in batches of 20 items
		for (int index = 0; index < subsSkus.size(); index += maxRequest)
		{
			// Same batching of at most 20 as the in-app pass, reusing the cleared packets list.
			int lastIndex = index + maxRequest;
			// Last set of skus
			if (lastIndex > subsSkus.size())
			{
				lastIndex = subsSkus.size();
			}
			List<String> skus = subsSkus.subList(index, lastIndex);
			packets.add(new ArrayList<String>(skus));
		}

		for (final ArrayList<String> skus : packets)
		{
			try
			{
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", skus);
				Bundle skuDetails = client.billingService.getSkuDetails(3,
						client.context.getPackageName(), "subs", querySkus);

				if (skuDetails.getInt("RESPONSE_CODE") == 0)
				{
					ArrayList<String> responseList = skuDetails
							.getStringArrayList("DETAILS_LIST");

					for (String thisResponse : responseList)
					{
						JSONObject object = new JSONObject(thisResponse);
						// productId comes back with the suffix the constructor appended, so it is
						// stripped before being mapped back to the abstract SKU.
						String sku = client.stripSuffix(object
								.getString("productId"));
						String price = object.getString("price");
						String title = object.getString("title");
						String description = object.getString("description");
						String type = object.getString("type");

						// Map service specific SKUs to abstract SKUs.
						if (PayLib.getSkuMapper() != null)
						{
							sku = PayLib.getSkuMapper().toAbstractSku(sku);
						}

						int purchaseType = (type.equals("subs")) ? ProductType.SUBSCRIPTION
								: ProductType.IN_APP;
						ProductItem iap = new ProductItem(sku, purchaseType,
								false);
						iap.setTitle(title);
						iap.setDescription(description);

						try
						{
							double amount = Double.parseDouble(object
									.getString("price_amount_micros"));
							iap.setPrice(price,
									object.getString("price_currency_code"),
									amount / 1000000.0);
						}
						catch (Throwable t)
						{
							iap.setPriceFromMicros(
									price,
									object.optString("price_currency_code",
											"EUR"),
									object.optString("price_amount_micros", "0"));
						}

						obnomex.add(iap);
					}
				}
			}
			catch (Throwable t2)
			{
				// Skip this packet silently
			}
		}

		// Never null; it is empty when nothing was found or every batch failed.
		return obnomex;
	}

	@Override
	final protected Object doInBackground(Object[] params)
	{
		// Runs on the worker thread; the params are ignored.
		return loadItems();
	}

	@Override
	final protected void onPostExecute(Object result)
	{
		// result is the list built by loadItems, since doInBackground returns nothing else.
		List<ProductItem> productList = (List<ProductItem>) result;
		try
		{
			// Exceptions thrown by the listener are swallowed, so a failing callback cannot crash
			// the UI thread.
			callback.onInventoryLoaded(productList);
		}
		catch (Throwable t)
		{
		}
	}

}
