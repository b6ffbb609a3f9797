/*
 * Restores the purchases the store reports as owned, both in-app and subscription, paging through
 * each type with the continuation token. Each entry whose signature the owner verifies, and whose
 * PurchaseData2 is valid, is stored by store product id in two maps and reported to the optional
 * PurchaseResultListener. The maps then replace the owner's purchase extras and purchases.
 * PurchaseTask also calls doInBackground directly with a null listener to refresh those maps on
 * its own thread. onPostExecute clears the owner's restoreTask reference.
 */
package com.obnomex.paylib.billing;

import android.os.Bundle;
import android.text.TextUtils;

import com.obnomex.base.BackgroundTask;
import com.obnomex.p4p.account.PurchaseRecord;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.PurchaseResultListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public final class OwnedPurchasesTask
        extends BackgroundTask
{
	protected PurchaseResultListener	listener;
	protected Object			tag;
	final PayLibGoogleApi3 owner;

	public OwnedPurchasesTask( final PayLibGoogleApi3 owner, final PurchaseResultListener listener, final Object tag )
	{
		super();
		this.owner = owner;
		this.listener = listener;
		this.tag = tag;
	}

	@Override
	protected final Boolean doInBackground()
	{
		// Both maps are keyed by store product id, so a later entry with the same id replaces an
		// earlier one.
		HashMap<String, PurchaseRecord> records = new HashMap<>();
		HashMap<String, PurchaseData2> purchases = new HashMap<>();
		try
		{
			this.owner.waitForService();
			String continuationToken = null;
			// Becomes true once any page of either type has been processed, even if that page held
			// no purchases.
			boolean loaded = false;

			while ( true )
			{
				Bundle result = this.owner.billingService.getPurchases( 3, this.owner.context.getPackageName(), "inapp", continuationToken );
				// A missing RESPONSE_CODE defaults to 6. Like any nonzero code or a missing list,
				// it ends paging for this type.
				if ( result.getInt( "RESPONSE_CODE", 6 ) != 0 || !result.containsKey( "INAPP_PURCHASE_ITEM_LIST" ) || !result.containsKey( "INAPP_PURCHASE_DATA_LIST" ) || !result.containsKey( "INAPP_DATA_SIGNATURE_LIST" ) )
				{
					break;
				}

				ArrayList<String> dataList = result.getStringArrayList( "INAPP_PURCHASE_DATA_LIST" );
				ArrayList<String> signatureList = result.getStringArrayList( "INAPP_DATA_SIGNATURE_LIST" );

				// The data and signature lists are read at the same index, which pairs each
				// purchase with its signature.
				for ( int index = 0; index < dataList.size(); ++index )
				{
					String purchaseJson = dataList.get( index );
					String signature = signatureList.get( index );
					if ( this.owner.verifyPurchase( this.owner.publicKey, purchaseJson, signature ) )
					{
						PurchaseData2 purchase = new PurchaseData2( this.owner, "inapp", purchaseJson, signature );
						if ( purchase.valid )
						{
							PurchaseRecord record = PurchaseRecord.parse( purchase.orderId, purchase.token, purchase.productId, purchase.developerPayload );
							// Only parsable records go into records, but the purchase itself is
							// stored regardless.
							if ( record != null )
							{
								records.put( purchase.productId, record );
							}

							purchases.put( purchase.productId, purchase );
							if ( this.listener != null )
							{
								String sku;
								if ( PayLib.getSkuMapper() == null )
								{
									sku = purchase.productId;
								}
								else
								{
									sku = PayLib.getSkuMapper().fromStoreSku( purchase.productId );
								}

								this.listener.onPurchaseSucceeded( sku, purchase.developerPayload, purchase.orderId, purchase.token, purchase.productId );
							}
						}
					}
				}

				// An empty or absent token means the last page has been read.
				continuationToken = result.getString( "INAPP_CONTINUATION_TOKEN" );
				loaded = true;
				if ( TextUtils.isEmpty( continuationToken ) )
				{
					break;
				}
			}

			String subsContinuationToken = null;
			while ( true )
			{
				Bundle result = this.owner.billingService.getPurchases( 3, this.owner.context.getPackageName(), "subs", subsContinuationToken );
				if ( result.getInt( "RESPONSE_CODE", 6 ) != 0 || !result.containsKey( "INAPP_PURCHASE_ITEM_LIST" ) || !result.containsKey( "INAPP_PURCHASE_DATA_LIST" ) || !result.containsKey( "INAPP_DATA_SIGNATURE_LIST" ) )
				{
					break;
				}

				ArrayList<String> dataList = result.getStringArrayList( "INAPP_PURCHASE_DATA_LIST" );
				ArrayList<String> signatureList = result.getStringArrayList( "INAPP_DATA_SIGNATURE_LIST" );

				for ( int index = 0; index < dataList.size(); ++index )
				{
					String purchaseJson = dataList.get( index );
					String signature = signatureList.get( index );
					if ( this.owner.verifyPurchase( this.owner.publicKey, purchaseJson, signature ) )
					{
						PurchaseData2 purchase = new PurchaseData2( this.owner, "subs", purchaseJson, signature );
						if ( purchase.valid )
						{
							// Subscription ids carry the owner's config suffix, which is stripped
							// before the optional mapper is applied.
							String sku = this.owner.stripSuffix( purchase.productId );
							if ( PayLib.getSkuMapper() != null )
							{
								sku = PayLib.getSkuMapper().fromStoreSku( sku );
							}

							PurchaseRecord record = PurchaseRecord.parse( purchase.orderId, purchase.token, purchase.productId, purchase.developerPayload );
							records.put( purchase.productId, record );
							purchases.put( purchase.productId, purchase );
							if ( this.listener != null )
							{
								// The purchase time is reported as the start of that day.
								this.listener.onSubscriptionSucceeded( sku, purchase.orderId, PayLibGoogleApi3.startOfDay( new Date( purchase.purchaseTime ) ), null, purchase.token, purchase.productId );
							}
						}
					}
				}

				subsContinuationToken = result.getString( "INAPP_CONTINUATION_TOKEN" );
				loaded = true;
				if ( TextUtils.isEmpty( subsContinuationToken ) )
				{
					break;
				}
			}

			if ( this.listener != null )
			{
				this.listener.onRestoreResult( loaded );
			}
		}
		catch ( Throwable e )
		{
			// On any failure records becomes null, so setPurchaseExtras receives null. Purchases
			// collected before the failure are still stored.
			records = null;
		}

		// These calls run after both loops or after a failure, and they replace the owner's shared
		// maps.
		this.owner.setPurchaseExtras( records );
		this.owner.setPurchases( purchases );
		if ( this.listener != null )
		{
			this.listener.onRestoreResult( false );
		}

		// Returns true even after a failure, so PurchaseTask's refresh check always goes on to
		// read purchaseExtras again.
		return true;
	}

	@Override
	protected final void onPostExecute( final Object result )
	{
		this.owner.restoreTask = null;
	}

	@Override
	protected final void onPreExecute()
	{
		if ( this.owner.billingService == null )
		{
			this.owner.bindService();
		}
	}
}
