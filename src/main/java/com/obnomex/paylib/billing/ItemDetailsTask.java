/*
 * Loads store details for a list of product skus in the background and hands the resulting
 * ProductItem list to an InventoryListener. The constructor normalises each sku and sorts it into
 * an in-app or a subscription list, and subscription skus get the owner's config suffix.
 * onPreExecute binds the owner's billing service if it is not bound yet. doInBackground queries
 * getSkuDetails in chunks for each type, and onPostExecute passes the collected items to the
 * listener. The owner's billingService and context are shared state that is read from the worker
 * thread.
 */
package com.obnomex.paylib.billing;

import android.os.Bundle;
import android.util.Log;

import com.obnomex.base.CompatAsyncTask;
import com.obnomex.paylib.InventoryListener;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.ProductItem;
import com.obnomex.paylib.ProductType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class ItemDetailsTask
        extends CompatAsyncTask
{
	/**
	 * Store skus for in-app products, filled by the constructor and read in order by
	 * doInBackground.
	 */
	protected ArrayList<String>	inAppSkus	= new ArrayList();
	protected InventoryListener	listener;
	/**
	 * Store skus that the owner has a config key for, already carrying the owner's config suffix.
	 */
	protected ArrayList<String>	subSkus	= new ArrayList();


	final PayLibGoogleApi3 owner;

	/**
	 * The outer while(true) runs exactly once: the inner loop drains the iterator, then the
	 * listener is set and the constructor returns.
	 */
	protected ItemDetailsTask( final PayLibGoogleApi3 owner, final List skus, final InventoryListener listener )
	{
		this.owner = owner;
		Iterator skuIterator = skus.iterator();

		while ( true )
		{
			while ( skuIterator.hasNext() )
			{
				String sku = (String) skuIterator.next();
				// Without a mapper the sku is lowercased, e.g. "Gold_Pack" becomes "gold_pack".
				// With a mapper, the mapper's store sku is used as returned.
				if ( PayLib.getSkuMapper() == null )
				{
					sku = sku.toLowerCase();
				}
				else
				{
					sku = PayLib.getSkuMapper().toStoreSku( sku );
				}

				Object targetList;
				// The config-key check runs on the normalised sku, before the suffix is appended.
				if ( owner.hasConfigKey( sku ) )
				{
					targetList = this.subSkus;
					sku = owner.appendConfigSuffix( sku );
				}
				else
				{
					targetList = this.inAppSkus;
				}

				( (ArrayList) targetList ).add( sku );
			}

			this.listener = listener;
			return;
		}
	}

	/**
	 * Collects items of both product types. A chunk whose call throws or returns a nonzero
	 * response code contributes nothing, while the other chunks still run.
	 */
	private List<ProductItem> doInBackground()
	{
		// the store is queried in chunks of at most 20 skus
		ArrayList<ArrayList<String>> chunks = new ArrayList<>();
		// Splits the skus into sublists of at most 20: 45 skus give [0,20), [20,40) and [40,45).
		// Each chunk is copied because subList is only a view of the field.
		for ( int start = 0; start < this.inAppSkus.size(); start += 20 )
		{
			int end = start + 20;
			if ( end > this.inAppSkus.size() )
			{
				end = this.inAppSkus.size();
			}
			chunks.add( new ArrayList<>( this.inAppSkus.subList( start, end ) ) );
		}

		List<ProductItem> items = new ArrayList<>();
		for ( ArrayList<String> chunk : chunks )
		{
			try
			{
				// Blocks this background thread until the owner reports the service ready.
				this.owner.waitForService();
				Bundle query = new Bundle();
				query.putStringArrayList( "ITEM_ID_LIST", chunk );
				Bundle details = this.owner.billingService.getSkuDetails( 3, this.owner.context.getPackageName(), "inapp", query );
				if ( details.getInt( "RESPONSE_CODE" ) != 0 )
				{
					continue;
				}

				Iterator<String> detailIterator = details.getStringArrayList( "DETAILS_LIST" ).iterator();
				while ( detailIterator.hasNext() )
				{
					// A parse failure on any entry abandons the rest of this chunk, but items
					// already added stay in the list.
					JSONObject json = new JSONObject( detailIterator.next() );
					String sku = json.getString( "productId" );
					String price = json.getString( "price" );
					String title = json.getString( "title" );
					String description = json.getString( "description" );
					String type = json.getString( "type" );
					// Maps the store id back to the caller's sku. Without a mapper the store id is
					// kept exactly as the store returned it.
					if ( PayLib.getSkuMapper() != null )
					{
						sku = PayLib.getSkuMapper().fromStoreSku( sku );
					}

					// Any type other than "subs" is treated as non-consumable.
					int productType = type.equals( "subs" ) ? ProductType.SUBSCRIPTION : ProductType.NON_CONSUMABLE;

					ProductItem item = new ProductItem( sku, productType, false );
					// The title and description are carried in the developer payload and order id
					// slots of ProductItem.
					item.setDeveloperPayload( title );
					item.setOrderId( description );

					try
					{
						// Micros are converted to the unit price: 1990000 micros gives 1.99.
						double micros = Double.parseDouble( json.getString( "price_amount_micros" ) );
						item.setPriceInfo( price, json.getString( "price_currency_code" ), micros / 1000000.0D );
					}
					catch ( Throwable e )
					{
						// When the micros or currency field is missing or unparsable, the raw
						// strings go to setPriceInfoParsed, with "EUR" and "0" as defaults.
						item.setPriceInfoParsed( price, json.optString( "price_currency_code", "EUR" ), json.optString( "price_amount_micros", "0" ) );
					}

					items.add( item );
				}
			}
			catch ( Throwable e )
			{
				Log.e( "PayLib", "LoadItemDataTask.doInBackground(...) for " + chunk, e );
			}
		}

		chunks.clear();
		for ( int start = 0; start < this.subSkus.size(); start += 20 )
		{
			int end = start + 20;
			if ( end > this.subSkus.size() )
			{
				end = this.subSkus.size();
			}
			chunks.add( new ArrayList<>( this.subSkus.subList( start, end ) ) );
		}

		for ( ArrayList<String> chunk : chunks )
		{
			try
			{
				Bundle query = new Bundle();
				query.putStringArrayList( "ITEM_ID_LIST", chunk );
				Bundle details = this.owner.billingService.getSkuDetails( 3, this.owner.context.getPackageName(), "subs", query );
				if ( details.getInt( "RESPONSE_CODE" ) != 0 )
				{
					continue;
				}

				Iterator<String> detailIterator = details.getStringArrayList( "DETAILS_LIST" ).iterator();
				while ( detailIterator.hasNext() )
				{
					JSONObject json = new JSONObject( detailIterator.next() );
					String storeSku = json.getString( "productId" );
					// The owner's suffix is stripped before mapping, reversing the
					// appendConfigSuffix done in the constructor.
					String sku = this.owner.stripSuffix( storeSku );
					String price = json.getString( "price" );
					String title = json.getString( "title" );
					String description = json.getString( "description" );
					String type = json.getString( "type" );
					if ( PayLib.getSkuMapper() != null )
					{
						sku = PayLib.getSkuMapper().fromStoreSku( sku );
					}

					int productType = type.equals( "subs" ) ? ProductType.SUBSCRIPTION : ProductType.NON_CONSUMABLE;

					ProductItem item = new ProductItem( sku, productType, false );
					item.setDeveloperPayload( title );
					item.setOrderId( description );

					try
					{
						double micros = Double.parseDouble( json.getString( "price_amount_micros" ) );
						String currency = json.getString( "price_currency_code" );
						item.setPriceInfo( price, currency, micros / 1000000.0D );
					}
					catch ( Throwable e )
					{
						item.setPriceInfoParsed( price, json.optString( "price_currency_code", "EUR" ), json.optString( "price_amount_micros", "0" ) );
					}

					items.add( item );
				}
			}
			catch ( Throwable e )
			{
				// a failing chunk of subscriptions is skipped silently
			}
		}

		return items;
	}

	@Override
	protected final Object doInBackground( Object[] params )
	{
		return this.doInBackground();
	}

	@Override
	protected final void onPostExecute( Object result )
	{
		List items = (List) result;
		try
		{
			// Exceptions thrown by the listener are swallowed, so they never reach the task
			// framework.
			this.listener.onInventoryLoaded( items );
		}
		catch ( Throwable e )
		{
			;
		}
	}

	@Override
	protected final void onPreExecute()
	{
		// This only starts binding. The waitForService call in doInBackground's in-app loop is
		// what waits for the connection.
		if ( this.owner.billingService == null )
		{
			this.owner.bindService();
		}
	}
}
