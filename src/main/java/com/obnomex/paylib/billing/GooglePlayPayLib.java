/*
 * Talks to the Play billing service through a bound IInAppBillingService and keeps at most one
 * purchase and one restore in flight. The service is bound lazily: startPurchase calls
 * bindBillingService when no service is present, and waitForService lets a caller block until
 * onServiceConnected stores the binder and wakes it. A purchase goes from startPurchase to the
 * Play buy screen to handleActivityResult, which checks the payload and the signature; every path,
 * failures included, ends in finishPurchase, which clears the pending state before notifying
 * anyone. Inventory queries and restores run as AsyncTasks on the thread pool, and the object's
 * monitor guards the pending fields.
 */
package com.obnomex.paylib.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.obnomex.base.BillingStrings;
import com.obnomex.events.EventBus;
import com.obnomex.paylib.InventoryListener;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.ProductItem;
import com.obnomex.paylib.PurchaseListener;
import com.obnomex.paylib.PurchaseResultListener;
import com.obnomex.paylib.google.PurchaseVerifier;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * PayLib for the Google Play In-app Billing v3 service. Created by PayLib.initGooglePlay. Without
 * a bound Play service nothing is bought: queries give empty lists, restores report failure and
 * purchases are not started.
 */
public final class GooglePlayPayLib extends PayLib
{
	/**
	 * Volatile because the connection callbacks write it and startPurchase reads it without
	 * holding the lock.
	 */
	volatile IInAppBillingService	billingService;
	final String					publicKey;
	/**
	 * Non-null while a restore runs; startRestore refuses a second one until then.
	 */
	RestorePurchasesTask2			pendingRestore;

	/**
	 * Set together with pendingPayload under the object's lock, and non-null from startPurchase
	 * until finishPurchase.
	 */
	private PurchaseRequest			pendingPurchase;
	private String					pendingPayload;
	/**
	 * True once bindService has accepted the connection; it keeps bindBillingService from binding
	 * twice and tells dispose to unbind.
	 */
	private boolean					bound;

	private final ServiceConnection	connection	= new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			synchronized (GooglePlayPayLib.this)
			{
				billingService = IInAppBillingService.Stub.asInterface(service);
				// Wakes any thread waiting in waitForService; notifyAll needs the lock held.
				GooglePlayPayLib.this.notifyAll();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			billingService = null;
		}
	};

	public GooglePlayPayLib(Context context, String publicKey)
	{
		super(context);
		this.publicKey = publicKey;
	}

	/**
	 * Sets the time to 00:00:00.000 in the default time zone.
	 */
	static Date truncateToDay(Date date)
	{
		// Calendar.getInstance uses the default zone, so a time of 2 pm moves to the midnight that
		// starts the same local day.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	// ---- Subscription config

	// ---- Verification

	/**
	 * True only if the data is signed with the key. Any error counts as not verified.
	 */
	final boolean verifyPurchase(String key, String data, String signature)
	{
		return PurchaseVerifier.verifySignature(key, data, signature);
	}

	// ---- PayLib

	@Override
	public final String startPurchase(Activity activity, PurchaseListener listener, ProductItem item, Object extra)
	{
		// Service not bound yet, nothing can be bought now; the listener is told so
		if (billingService == null)
		{
			// Binding is asynchronous, so this attempt fails, and a retry after the connection
			// arrives can succeed.
			bindBillingService();
			if (listener != null)
			{
				listener.onPurchaseResult(item, false, extra);
			}
			return null;
		}

		String sku = item.getStoreSku();
		// The lookup uses the store sku, not the app product id, so subscription config keys must
		// be store ids.
		if (hasConfigKey(sku))
		{
			sku = appendConfigSuffix(sku);
		}
		// The payload is the extra's text, or empty for null, and handleActivityResult later
		// requires the returned purchase to carry exactly this payload.
		final String payload = extra == null ? "" : extra.toString();
		// PurchaseRequest supplies the itemType sent to getBuyIntent and used again when the
		// result is parsed.
		final PurchaseRequest request = new PurchaseRequest(this, sku, listener, item, extra);

		synchronized (this)
		{
			// one purchase at a time
			if (pendingPurchase != null)
			{
				// A second purchase refused here gets no listener call, unlike the unbound case
				// above.
				return null;
			}
			pendingPurchase = request;
			pendingPayload = payload;
		}
		item.setIntroductoryPrice(sku);

		try
		{
			// 3 is the billing API version requested; pendingPurchase is already set, so
			// concurrent purchases are blocked during this call.
			final Bundle buyIntentBundle = billingService.getBuyIntent(3, context.getPackageName(), sku, request.itemType, payload);
			// A bundle without a response code counts as error 6, so only an explicit 0 goes on.
			if (buyIntentBundle.getInt("RESPONSE_CODE", 6) != 0)
			{
				// finishPurchase clears the pending state, so a later purchase can start.
				finishPurchase(false, null, null);
				return null;
			}

			final PendingIntent buyIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
			// Request code 8119 identifies the result in handleActivityResult.
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), 8119, new Intent(), 0, 0, 0);
			// Returning the payload only means the buy screen was started; the outcome arrives
			// later through handleActivityResult.
			return payload;
		}
		catch (Throwable t)
		{
			// This covers a null bundle, a missing BUY_INTENT or a failing
			// startIntentSenderForResult, all of which are reported as a failed purchase.
			finishPurchase(false, null, null);
			return null;
		}
	}

	@Override
	public final boolean handleActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode != 8119)
		{
			return false;
		}

		// The code is still claimed when nothing is pending, for example a result that arrives
		// after the request was finished, so the caller does not pass it on.
		if (pendingPurchase == null)
		{
			return true;
		}

		// A null intent throws on the first read and ends in the catch as a failed purchase.
		try
		{
			// A missing response code counts as error 6.
			final int responseCode = intent.getIntExtra("RESPONSE_CODE", 6);
			final String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
			final String dataSignature = intent.getStringExtra("INAPP_DATA_SIGNATURE");

			// A cancelled screen, a store error or missing data all fail without an order id or
			// token.
			if (resultCode != Activity.RESULT_OK || responseCode != 0 || purchaseData == null || dataSignature == null)
			{
				finishPurchase(false, null, null);
				return true;
			}

			// The parsed data's valid flag must be set for the purchase to count as a success.
			final PurchaseData data = new PurchaseData(this, pendingPurchase.itemType, purchaseData, dataSignature);

			// The payload ties the result to this request; the signature to the store.
			if (data.valid && pendingPayload.equals(data.developerPayload) && verifyPurchase(publicKey, purchaseData, dataSignature))
			{
				finishPurchase(true, data.orderId, data.purchaseToken);
			}
			else
			{
				// A parsed but unverified purchase still passes its order id and token to the
				// item.
				finishPurchase(false, data.orderId, data.purchaseToken);
			}
		}
		catch (Throwable t)
		{
			finishPurchase(false, null, null);
		}

		return true;
	}

	@Override
	public final void queryInventory(InventoryListener listener, List<String> skus)
	{
		// Each query runs as its own task, and nothing limits concurrent queries, unlike purchases
		// and restores.
		new LoadItemDataTask(this, skus, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public final synchronized boolean startRestore(PurchaseResultListener listener, Object extra)
	{
		// Only one restore may run at a time.
		if (pendingRestore != null)
		{
			return false;
		}

		pendingRestore = new RestorePurchasesTask2(this, listener, extra);
		// The field is set under the lock before the task starts, so a second call cannot slip in.
		pendingRestore.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return true;
	}

	@Override
	public final synchronized void dispose()
	{
		if (bound)
		{
			try
			{
				// Errors from unbindService are ignored so that dispose always finishes.
				context.unbindService(connection);
			}
			catch (Throwable t)
			{
			}
			bound = false;
		}
		// Cleared even when nothing was bound; with bound false as well, a later startPurchase
		// tries to bind again.
		billingService = null;
	}

	/**
	 * Reports the pending purchase to its listener and clears it. Errors of the listener are
	 * swallowed.
	 */
	private void finishPurchase(boolean success, String orderId, String token)
	{
		final PurchaseRequest request;
		synchronized (this)
		{
			// Taking and clearing the request under the lock means each request finishes only
			// once; a second call finds null and returns.
			request = pendingPurchase;
			pendingPurchase = null;
			pendingPayload = null;
		}
		if (request == null)
		{
			return;
		}

		try
		{
			request.item.setOrderId(orderId);
			request.item.setToken(token);
			// The event below is posted only if the listener returns normally, since a throw skips
			// straight to the catch.
			request.listener.onPurchaseResult(request.item, success, request.extra);
			EventBus.post(success ? "evPayLibPurchaseSuccess" : "evPayLibPurchaseFailed", request.extra);
		}
		catch (Throwable t)
		{
		}
	}

	// ---- Service connection

	/**
	 * Binds the Play billing service if one answers the billing intent; otherwise posts
	 * evPayLibInitFailed.
	 */
	final synchronized void bindBillingService()
	{
		// Returns early while bound, so repeated calls before the connection arrives do not bind
		// again.
		if (billingService != null || bound)
		{
			return;
		}

		try
		{
			// The action and package both come from BillingStrings, which limits the intent to
			// that one package.
			final Intent intent = new Intent(BillingStrings.values.billingServiceAction);
			intent.setPackage(BillingStrings.values.billingServicePackage);

			final List<ResolveInfo> list = context.getPackageManager().queryIntentServices(intent, 0);
			// Binding is tried only when some service answers the intent, and the result of
			// bindService decides whether bound is set.
			if (list != null && !list.isEmpty())
			{
				bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
				if (bound)
				{
					return;
				}
			}
		}
		catch (Throwable t)
		{
		}

		// Reached when no service matches, binding is refused or any call throws.
		Log.e("PayLib", "GooglePlayPayLib->no Play service to bind!");
		EventBus.post("evPayLibInitFailed", (Object) "GooglePlayPayLib->no Play service to bind!");
	}

	/**
	 * Waits up to 2 s for the service connection; wait releases the lock, so the connection
	 * callback can run meanwhile.
	 */
	final synchronized boolean waitForService()
	{
		// 40 waits of 50 ms make the 2 s limit; a wake-up from onServiceConnected ends the loop
		// early.
		int x = 40;
		while (billingService == null && x > 0)
		{
			try
			{
				wait(50);
			}
			catch (Throwable t)
			{
			}
			x--;
		}
		return billingService != null;
	}
}
