/*
 * Restores the user's owned purchases from the billing service on a background thread.
 * onPreExecute starts a bind if needed. restorePurchases then waits for the service, pages through
 * owned "inapp" items and then "subs" items using continuation tokens, verifies each signature
 * with the client's public key, and reports each valid item through onPurchaseSucceeded or
 * onSubscriptionSucceeded. It calls onRestoreResult once at the end, from the worker thread, and
 * onPostExecute clears the client's pendingRestore.
 */
package com.obnomex.paylib.billing;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.PurchaseResultListener;

import java.util.ArrayList;
import java.util.Date;

public final class RestorePurchasesTask2 extends AsyncTask
{
	final GooglePlayPayLib client;

	protected PurchaseResultListener callback;
	protected Object extra;

	public RestorePurchasesTask2(GooglePlayPayLib cl, PurchaseResultListener listener, Object extra)
	{
		client = cl;

		this.callback = listener;
		this.extra = extra;
	}

	@Override
	final protected void onPreExecute()
	{
		if (client.billingService == null)
		{
			client.bindBillingService();
		}
	}

	private Boolean restorePurchases()
	{
		try
		{
			// The result is not checked; if the service never binds, the null billingService
			// throws below and the catch reports false.
			client.waitForService();

			// Set once any page of owned items was loaded
			boolean restored = false;

			{
				String continuationToken = null;

				// Pages until the service returns an empty continuation token or an unusable
				// reply; each page's token is passed to the next getPurchases call, starting from
				// null.
				while (true)
				{
					Bundle ownedItems = client.billingService.getPurchases(3,
							client.context.getPackageName(), "inapp",
							continuationToken);

					// A missing RESPONSE_CODE counts as 6, and a page lacking any of the three
					// lists ends the loop.
					if ((ownedItems.getInt("RESPONSE_CODE", 6) == 0)
							&& ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
							&& ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
							&& ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST"))
					{
						ArrayList<String> purchaseDataList = ownedItems
								.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = ownedItems
								.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

						// The data and signature lists are read in step by index; a shorter
						// signature list makes get throw, which ends the restore with false.
						for (int i = 0; i < purchaseDataList.size(); ++i)
						{
							String purchaseData = purchaseDataList.get(i);
							String signature = signatureList.get(i);

							// Items whose signature fails verification are skipped without notice.
							if (client.verifyPurchase(client.publicKey, purchaseData,
									signature))
							{
								PurchaseData purchaseDataObject = new PurchaseData(
										client, "inapp",
										purchaseData, signature);

								if (purchaseDataObject.valid)
								{
									// The first argument is the abstract SKU when a mapper is set;
									// the raw productId is passed last as well.
									callback.onPurchaseSucceeded(
											PayLib.getSkuMapper() == null ? purchaseDataObject.productId
													: PayLib.getSkuMapper().toAbstractSku(
															purchaseDataObject.productId),
													purchaseDataObject.developerPayload,
													purchaseDataObject.orderId,
													purchaseDataObject.purchaseToken,
													purchaseDataObject.productId);
								}
							}
						}

						continuationToken = ownedItems
								.getString("INAPP_CONTINUATION_TOKEN");

						// Set as soon as any page succeeds, even a page with no items.
						restored = true;

						if (TextUtils.isEmpty(continuationToken))
						{
							break;
						}
					}
					else
					{
						break;
					}
				}
			}

			{
				String continuationToken = null;

				while (true)
				{
					Bundle ownedItems = client.billingService.getPurchases(3,
							client.context.getPackageName(), "subs",
							continuationToken);

					if ((ownedItems.getInt("RESPONSE_CODE", 6) == 0)
							&& ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
							&& ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
							&& ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST"))
					{
						ArrayList<String> purchaseDataList = ownedItems
								.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = ownedItems
								.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

						for (int i = 0; i < purchaseDataList.size(); ++i)
						{
							String purchaseData = purchaseDataList.get(i);
							String signature = signatureList.get(i);

							if (client.verifyPurchase(client.publicKey, purchaseData,
									signature))
							{
								PurchaseData purchaseDataObject = new PurchaseData(
										client, "subs",
										purchaseData, signature);

								if (purchaseDataObject.valid)
								{
									// Removes the suffix that subscription SKUs carry before
									// mapping, as LoadItemDataTask does.
									String productId = client.stripSuffix(purchaseDataObject.productId);

									if (PayLib.getSkuMapper() != null)
									{
										productId = PayLib.getSkuMapper().toAbstractSku(
												productId);
									}

									// The purchase time is truncated to the day, and the fourth
									// argument is passed as null.
									callback.onSubscriptionSucceeded(
											productId,
											purchaseDataObject.orderId,
											GooglePlayPayLib.truncateToDay(new Date(
													purchaseDataObject.purchaseTime)),
													null,
											purchaseDataObject.purchaseToken,
											purchaseDataObject.productId);
								}
							}
						}

						continuationToken = ownedItems
								.getString("INAPP_CONTINUATION_TOKEN");

						restored = true;

						if (TextUtils.isEmpty(continuationToken))
						{
							break;
						}
					}
					else
					{
						break;
					}
				}
			}

			// True if any in-app or subscription page loaded.
			callback.onRestoreResult(restored);

			return null;
		}
		catch (Throwable t2)
		{
			// Failure is reported below
		}

		// Reached only after an exception; items already reported before the failure stay
		// reported.
		callback.onRestoreResult(false);

		return null;
	}

	@Override
	final protected Object doInBackground(Object[] params)
	{
		return restorePurchases();
	}

	@Override
	final protected void onPostExecute(Object result)
	{
		// Runs on the UI thread after the restore; the result is always null and is ignored.
		client.pendingRestore = null;
	}

}
