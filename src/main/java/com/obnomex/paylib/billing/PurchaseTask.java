/*
 * Drives one purchase through the store's buy intent flow. The constructor requires a
 * PurchaseRecord tag, builds the store sku and developer payload, and registers the purchase with
 * the owner, cancelling itself if the owner refuses. onPreExecute requests a buy intent only to
 * learn the response code. doInBackground handles code 7 by locating the owned purchase and
 * processing it locally. onPostExecute either finishes with the owned purchase, or consumes any
 * pending consumable token and requests a fresh buy intent, launching it with request code 8119.
 */
package com.obnomex.paylib.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.obnomex.base.App;
import com.obnomex.base.BackgroundTask;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.account.PurchaseRecord;
import com.obnomex.p4p.account.ScheduleCache;
import com.obnomex.p4p.account.Bookmark;
import com.obnomex.p4p.account.Transaction;
import com.obnomex.paylib.ProductItem;
import com.obnomex.paylib.ProductType;
import com.obnomex.paylib.PurchaseListener;

final class PurchaseTask
        extends BackgroundTask
{
	Activity		activity;
	/**
	 * The owned purchase found for this sku when the store answers 7, otherwise null.
	 */
	PurchaseRecord	cachedPurchase;
	PurchaseListener	callback;
	String devPayload;
	/**
	 * Set by onPreExecute. It stays 0 if the buy intent call throws.
	 */
	int					responseCode;
	Bundle				buyIntentBundle;
	/**
	 * Token of an owned consumable that must be consumed before the item can be bought again.
	 */
	String				pendingToken;
	ProductItem			product;
	PurchaseRecord			purchaseTag;
	String				sku;

	final PayLibGoogleApi3 owner;

	PurchaseTask( final PayLibGoogleApi3 owner, final Activity activity, final PurchaseListener callback, final ProductItem product, final Object tag )
	{
		super();
		this.owner = owner;
		// A tag that is not a PurchaseRecord, including null, is rejected with
		// IllegalArgumentException before any other field is set.
		if ( tag instanceof PurchaseRecord )
		{
			this.activity = activity;
			this.callback = callback;
			this.product = product;
			this.purchaseTag = (PurchaseRecord) tag;
			this.sku = product.getStoreSku();
			if ( product.getPurchaseState() == ProductType.SUBSCRIPTION )
			{
				this.sku = owner.appendConfigSuffix( this.sku );
			}

			this.devPayload = "";
			if ( this.purchaseTag != null )
			{
				this.devPayload += this.purchaseTag.toString();
			}

			// If the owner refuses the purchase, the task is cancelled, so doInBackground returns
			// false and onPostExecute reports failure.
			if ( owner.beginPurchase( this.devPayload, callback, product, tag ) )
			{
				product.setIntroductoryPrice( this.sku );
			}
			else
			{
				this.cancel( true );
			}
		}
		else
		{
			throw new IllegalArgumentException( "purchaseItem last parameter 'tag' must be instanceof com.obnomex.p4p.model.PurchaseTag for PyaLibGoogleApi3Ext." );
		}
	}

	@Override
	protected final Boolean doInBackground()
	{
		if ( this.isCancelled() )
		{
			return false;
		}

		try
		{
			// 7: the item is already owned
			if ( this.responseCode == 7 )
			{
				PurchaseRecord knownPurchase = null;
				if ( this.owner.purchaseExtras != null )
				{
					knownPurchase = this.owner.purchaseExtras.get( this.sku );
				}

				this.cachedPurchase = knownPurchase;
				try
				{
					// When nothing is cached, the restore runs synchronously on this thread to
					// refresh the owner's maps before looking again.
					if ( this.cachedPurchase == null && new OwnedPurchasesTask( this.owner, null, null ).doInBackground() )
					{
						this.cachedPurchase = this.owner.purchaseExtras != null ? this.owner.purchaseExtras.get( this.sku ) : null;
					}

					// Only consumables take a pending token. With no cached record, such a token
					// still lets the flow continue so that the token can be consumed.
					if ( this.product.getPurchaseState() == ProductType.CONSUMABLE && this.owner.purchases != null && this.owner.purchases.containsKey( this.sku ) )
					{
						this.pendingToken = this.owner.purchases.get( this.sku ).token;
					}

					if ( this.cachedPurchase == null )
					{
						if ( this.product.getPurchaseState() == ProductType.CONSUMABLE && this.pendingToken != null )
						{
							return true;
						}

						return false;
					}

					ScheduleCache issueManager = App.getInstance().getIssueManager();
					// The local transaction is looked up by the record key, falling back to
					// product code and purchase date.
					Transaction transaction = issueManager.findByDescription( this.cachedPurchase.getKey() );
					if ( transaction == null )
					{
						transaction = issueManager.findItem( this.cachedPurchase.getProductCode(), this.cachedPurchase.getPurchaseDate() );
					}

					if ( transaction == null )
					{
						Bookmark subscriptionProduct = this.cachedPurchase.getProduct();
						PdfDocument order = this.cachedPurchase.getOrder();
						// Local processing is only attempted when the record has both a product
						// and an order. If processing fails, the task reports failure.
						if ( subscriptionProduct != null && order != null && !App.getInstance().processItem( this.cachedPurchase, this.cachedPurchase.getKey(), false ) )
						{
							return false;
						}
					}
					else if ( !transaction.isConsumed() )
					{
						// An existing transaction that is not yet consumed is processed and the
						// issue manager is saved. A consumed transaction needs nothing.
						if ( !App.getInstance().processDownloadItem( transaction ) )
						{
							return false;
						}

						App.getInstance().getIssueManager().save();
					}
				}
				catch ( Throwable e )
				{
					// the purchase flow goes on
				}
			}
		}
		catch ( Throwable e )
		{
			// the purchase flow goes on
		}

		return true;
	}

	@Override
	protected final void onPostExecute( Object result )
	{
		if ( (Boolean) result && !this.isCancelled() )
		{
			// A cached purchase is finished as owned when the product is non-consumable or the tag
			// matches the cached purchase. Otherwise a new buy intent is requested.
			if ( this.cachedPurchase != null && ( this.product.getPurchaseState() == ProductType.NON_CONSUMABLE || this.purchaseTag.isSamePurchase( this.cachedPurchase ) ) )
			{
				this.owner.finishPurchase( true, this.cachedPurchase.getKey(), this.cachedPurchase.getName() );
			}
			else
			{
				try
				{
					if ( this.pendingToken != null )
					{
						// A nonzero consume result ends with failure. On success the sku is
						// dropped from both owner maps, so it is no longer found as owned.
						if ( this.owner.billingService.consumePurchase( 3, this.owner.context.getPackageName(), this.pendingToken ) != 0 )
						{
							this.owner.finishPurchase( false, null, null );
							return;
						}

						this.owner.purchaseExtras.remove( this.sku );
						this.owner.purchases.remove( this.sku );
					}

					String itemType;
					if ( this.product.getPurchaseState() == ProductType.SUBSCRIPTION )
					{
						itemType = "subs";
					}
					else
					{
						itemType = "inapp";
					}

					this.buyIntentBundle = this.owner.billingService.getBuyIntent( 3, this.owner.context.getPackageName(), this.sku, itemType, this.devPayload );
					// Only a zero response launches the buy flow, whose result reaches the
					// activity under request code 8119.
					if ( this.buyIntentBundle.getInt( "RESPONSE_CODE", 6 ) == 0 )
					{
						PendingIntent buyIntent = (PendingIntent) this.buyIntentBundle.getParcelable( "BUY_INTENT" );
						this.activity.startIntentSenderForResult( buyIntent.getIntentSender(), 8119, new Intent(), 0, 0, 0 );
					}
				}
				catch ( Throwable e )
				{
					this.owner.finishPurchase( false, null, null );
				}
			}
		}
		else
		{
			this.owner.finishPurchase( false, null, null );
		}
	}

	@Override
	protected final void onPreExecute()
	{
		try
		{
			String itemType;
			if ( this.product.getPurchaseState() == ProductType.SUBSCRIPTION )
			{
				itemType = "subs";
			}
			else
			{
				itemType = "inapp";
			}

			// This first buy intent request only records the response code. onPostExecute requests
			// a new one before launching.
			this.buyIntentBundle = this.owner.billingService.getBuyIntent( 3, this.owner.context.getPackageName(), this.sku, itemType, this.devPayload );
			this.responseCode = this.buyIntentBundle.getInt( "RESPONSE_CODE", 6 );
		}
		catch ( Throwable e )
		{
			;
		}
	}
}
