/*
 * Implements the PayLib purchase interface on top of the Play in-app billing service, API version
 * 3. bindService and waitForService bring the service up; startPurchase then launches a
 * PurchaseTask, beginPurchase records the single pending request, and handleActivityResult checks
 * the returned data and signature before finishPurchase reports to the listener and posts an
 * EventBus event. queryInventory and startRestore hand catalog lookups and owned-purchase restores
 * to background tasks. Verified purchases and their extra records go into the shared purchases and
 * purchaseExtras maps, each locked on its own map when written.
 */
package com.obnomex.paylib.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.obnomex.events.EventBus;
import com.obnomex.base.BillingStrings;
import com.obnomex.p4p.account.PurchaseRecord;
import com.obnomex.paylib.InventoryListener;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.ProductItem;
import com.obnomex.paylib.ProductType;
import com.obnomex.paylib.PurchaseListener;
import com.obnomex.paylib.PurchaseResultListener;
import com.obnomex.paylib.google.exception.Base64Decoder;
import com.obnomex.paylib.google.exception.BillingException;

import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * PayLib implementation for the V3 Google Play Billing API.
 */

public final class PayLibGoogleApi3 extends PayLib
{
	// -------------------------------------------------------
	protected boolean 						available, subscriptionsSupported;	
	/**
	 * Base64 X.509 key handed to verifyPurchase; parseConfig decodes it again on every check.
	 */
	protected String 						publicKey;
	/**
	 * At most one purchase is in flight: beginPurchase sets this and finishPurchase clears it.
	 */
	protected PurchaseRequest2				pendingPurchase;
	/**
	 * Verified purchases keyed by productId, written while holding the map's own lock.
	 */
	protected HashMap<String, PurchaseData2> purchases;
	protected HashMap<String, PurchaseRecord> purchaseExtras;
	protected OwnedPurchasesTask 			restoreTask;	
	
	/**
	 * A single Calendar shared by every startOfDay call; each call overwrites its time.
	 */
	private static Calendar calendar = Calendar.getInstance();
	/**
	 * volatile so a value written on another thread is seen by waitForService's polling and by the
	 * worker tasks.
	 */
	volatile IInAppBillingService billingService;		
	ServiceConnection connection;

	/**
	 * Used by queryInventory on API levels above 10.
	 */
	Executor executor;
	

	
	
	protected PayLibGoogleApi3( )
	{
		super(null);
		
	}
	
	/**
	 * Returns midnight in the Calendar's default time zone on the same day, so 15:42:10.500
	 * becomes 00:00:00.000.
	 */
	public static Date startOfDay(Date actual) {
		calendar.setTime(actual);
		  calendar.set(Calendar.HOUR_OF_DAY, 00);
		  calendar.set(Calendar.MINUTE, 00);
		  calendar.set(Calendar.SECOND, 00);
		  calendar.set(Calendar.MILLISECOND, 00);
		return calendar.getTime();
	}

	/**
	 * True only if the algorithm named in BillingStrings verifies the Base64-decoded signature
	 * over the payload's bytes in the platform default charset; the listed checked exceptions give
	 * false.
	 */
	private static boolean verifySignature(PublicKey publicKey, String payload, String signature)
	{
		try
		{			
			Signature sig = Signature.getInstance(BillingStrings.values.signatureAlgorithm);
			sig.initVerify(publicKey);
			sig.update(payload.getBytes());
			if (sig.verify(Base64Decoder.decode(signature)))
			{
				return true;
			}
			
		}
		catch (NoSuchAlgorithmException | 
				InvalidKeyException | 
				SignatureException | 
				BillingException t2)
		{
		}
		
		return false;
	}

	/**
	 * Performs the same check as verifySignature, but looks up the classes and methods by the
	 * names in BillingStrings through reflection. Any failure, such as a missing class or method
	 * or a null result, returns false, as does an explicit Boolean.FALSE from verify.
	 */
	@SuppressWarnings("unchecked")
	private boolean verifyWithReflection(byte[] message, Object publicKey, byte[] signature)
	{
		// Repeats the signature check through reflection
		try
		{
			Class SignatureFactoryClass = Class.forName(BillingStrings.values.signatureClassName);
			Class PublicKeyClass = Class.forName(BillingStrings.values.publicKeyClassName);
			
			Method getSignatureInstance = SignatureFactoryClass.getDeclaredMethod(BillingStrings.values.getInstanceMethodName, String.class);
			// this is passed as the receiver; Method.invoke ignores it for a static method.
			Object signatureValidator = getSignatureInstance.invoke(this, BillingStrings.values.signatureAlgorithm);

			Method initVerify = signatureValidator.getClass().getMethod(BillingStrings.values.initVerifyMethodName, PublicKeyClass);

			Method update = signatureValidator.getClass().getMethod(BillingStrings.values.updateMethodName, Class.forName(BillingStrings.values.byteArrayClassName));

			Method verify = signatureValidator.getClass().getMethod(BillingStrings.values.verifyMethodName, Class.forName(BillingStrings.values.byteArrayClassName));

			initVerify.invoke(signatureValidator, publicKey);
			update.invoke(signatureValidator, message);
			Object b = verify.invoke(signatureValidator, signature);
			
			if (b.equals(Boolean.FALSE))
				return false;

		}
		catch (Throwable t)
		{
			return false;
		}

		return true;
	}	

	// ---- Abstract methods of PayLib

	private static PublicKey parseConfig(String b64Key)
	{
		// Decodes the Base64 key and builds a public key from its X.509 encoding. A missing
		// algorithm is rethrown as RuntimeException; a bad key spec or bad Base64 is rethrown as
		// IllegalArgumentException.
		try
		{
			byte[] decodedBase64Key = Base64Decoder.decode(b64Key);
			KeyFactory factory = KeyFactory.getInstance(BillingStrings.values.keyAlgorithm);

			return factory.generatePublic(new X509EncodedKeySpec(decodedBase64Key));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
		catch (InvalidKeySpecException e)
		{
			throw new IllegalArgumentException(e);
		}
		catch (BillingException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Returns null when no purchase starts: the service is not bound yet (a bind is started and
	 * the caller must try again), billing is unavailable, or the item is a subscription while
	 * subscriptions are unsupported. Otherwise it returns the task's developer payload.
	 */
	@Override
	final public String startPurchase(Activity activity, PurchaseListener listener, ProductItem item, Object extra)
	{
		// Service not bound yet, wait a bit...
		if (billingService == null)
		{
			this.bindService();
			return null;
		}

		if (available == false)
			return null;
		
		if (item.getPurchaseState() == ProductType.SUBSCRIPTION && !this.subscriptionsSupported)
			return null;

		final PurchaseTask task = new PurchaseTask(this, activity, listener, item, extra);
		task.start();
		
		return task.devPayload;
	}

	/**
	 * Unbinds only when both a connection and a bound service exist; errors from unbindService are
	 * ignored.
	 */
	@Override
	final synchronized public void dispose()
	{
		if (connection != null && billingService != null)
		{
			try
			{
				context.unbindService(connection);
			}
			catch (Throwable e)
			{
			}
		}
	}

	
	/**
	 * Runs an ItemDetailsTask; API level 10 and below use execute, later levels use the stored
	 * executor.
	 */
	@Override
	final public void queryInventory(InventoryListener listener, List<String> skus)
	{
		final ItemDetailsTask task = new ItemDetailsTask(this, skus, listener);
		if (android.os.Build.VERSION.SDK_INT <= 10) {
			task.execute(new Void[]{null});
		} else {
			task.executeOnExecutor(executor, new Void[]{null});
		}		
	}
		
	/**
	 * A null argument leaves the current map in place.
	 */
	protected final void setPurchaseExtras(HashMap<String, PurchaseRecord> purchaseExtras) {
		if (purchaseExtras != null) this.purchaseExtras = purchaseExtras;
	}
	
	/**
	 * Returns false and changes nothing if a purchase is already pending. It shares this object's
	 * lock with finishPurchase, so only one request can be recorded at a time.
	 */
	protected final synchronized boolean beginPurchase(String itemId, PurchaseListener listener, ProductItem item, Object obj) {
		if (pendingPurchase != null) {
			return false;
		} else {
			pendingPurchase = new PurchaseRequest2(this, itemId, listener, item, obj);
			return true;
		}
	}
	
	/**
	 * Fills the order id and token into the pending product, calls its listener and posts
	 * evPayLibPurchaseSuccess or evPayLibPurchaseFailed with the request's tag. Any exception in
	 * these steps is swallowed, including the one raised when nothing is pending.
	 */
	protected final synchronized void finishPurchase(boolean success, String orderId, String token)
	{
			try
			{
				pendingPurchase.product.setOrderId( orderId );
				pendingPurchase.product.setToken( token );
				
				pendingPurchase.callback.onPurchaseResult(
					pendingPurchase.product,
					success,
					pendingPurchase.tag);
				
				EventBus.post( success ? "evPayLibPurchaseSuccess" : "evPayLibPurchaseFailed", pendingPurchase.tag);	
				
				
			} catch (Throwable t) {
				
			}
		
	
		// Cleared on every path, so the next beginPurchase can succeed.
		pendingPurchase = null;		
	}	
	
	/**
	 * True only when the signature is non-empty and both the direct check and the reflective check
	 * pass; null data, an empty signature, a bad key or any exception give false.
	 */
	protected final boolean verifyPurchase(String key, String data, String sig) {
	
		if (data == null) return false;
		
		try {
			
			if (!TextUtils.isEmpty(sig)) {
				PublicKey publicKey = parseConfig(key);
				if (verifySignature(publicKey, data, sig)) {
					if (verifyWithReflection(data.getBytes(), publicKey, Base64Decoder.decode(sig))) {
						return true;
					}
				}
			}
			
		} catch (Throwable t) {			
		}
		
		return false;
	}
	
	
	
	protected final void setPurchases(HashMap<String, PurchaseData2> purchases) {		
		this.purchases = purchases;		
	}
	
	/**
	 * Claims only request code 8119, and returns true for it whatever the outcome so the caller
	 * knows the result was consumed. Every path under that code ends in finishPurchase, which
	 * clears the pending purchase.
	 */
	@Override
	final public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
		
		if (requestCode != 8119) 
			return false;
		
		try {
			
			// A missing RESPONSE_CODE defaults to 6, which fails the check below just like any
			// other nonzero code.
			final int responseCode = intent.getIntExtra("RESPONSE_CODE", 6);
	        final String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
	        final String dataSignature = intent.getStringExtra("INAPP_DATA_SIGNATURE");
	        
	        if (resultCode != Activity.RESULT_OK || responseCode != 0 || purchaseData == null || dataSignature == null)
	        {
	        	finishPurchase(false, null, null);
	        	return true;
	        }	 
	        
	        // Parsing before the check lets the failure branch still report orderId and token.
	        final PurchaseData2 pd = new PurchaseData2(this, pendingPurchase.itemType, purchaseData, dataSignature);
	        
	        // Accepted only when the developer payload equals the pending request's sku and the
	        // signature verifies.
	        if (pendingPurchase.sku.equals( pd.developerPayload) && verifyPurchase(this.publicKey, purchaseData, dataSignature))
	        {
	        	synchronized (purchases) {
	        		purchases.put( pd.productId, pd);
				}
	        	
	        	// A tag that is a PurchaseRecord is also stored in purchaseExtras under the same
	        	// productId.
	        	if (pendingPurchase.tag instanceof PurchaseRecord) {
	        		PurchaseRecord record = (PurchaseRecord)pendingPurchase.tag;
	        		
	        		synchronized (purchaseExtras) {
	        			purchaseExtras.put( pd.productId,  record );
				}
	        	}
	        	
	        	finishPurchase(true, pd.orderId, pd.token);		
	        	
	        }
	        else
	        {
	        	finishPurchase(false, pd.orderId, pd.token);		
	        }
		} catch (Throwable t) {	
			// Parse errors, a null intent or a missing pending purchase end here, and the purchase
			// is reported as failed.
			t.printStackTrace();
			finishPurchase(false, null, null);
		}	
		
	    return true;
		
	}
	
	/**
	 * Only one restore runs at a time: while restoreTask is non-null this returns false without
	 * starting anything.
	 */
	@Override
	final public boolean startRestore(PurchaseResultListener listener, Object extra)
	{
		if (restoreTask != null)
		{
			return false;
		}

		restoreTask = new OwnedPurchasesTask(this, listener, null);
		restoreTask.execute(new Void[]{null});

		return true;
	}

	// ---- Startup code
	
	final protected synchronized void bindService()
	{
		if (billingService != null)
			return;

		
		// Targets the billing action and package named in BillingStrings. It binds only if the
		// package manager resolves a service for that intent; otherwise it logs an error and posts
		// evPayLibInitFailed.
		final Intent intent = new Intent(BillingStrings.values.billingServiceAction);
		intent.setPackage(BillingStrings.values.billingServicePackage);

		final List<ResolveInfo> list = context.getPackageManager().queryIntentServices(intent, 0);

		if (!list.isEmpty())
		{
			// Binding is asynchronous, so callers use waitForService before touching
			// billingService.
			context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			Log.e("PayLib", "PayLibGoogleApi3->no Play service to bind!");
			EventBus.post("evPayLibInitFailed", (Object) "PayLibGoogleApi3->no Play service to bind!");
		}
	}

	/**
	 * Polls up to 40 times with 50 ms waits, about 2 seconds in all, and returns true as soon as
	 * billingService is set or false on timeout. wait releases this object's monitor, so other
	 * synchronized methods such as bindService can run meanwhile.
	 */
	final protected synchronized boolean waitForService()
	{
		if (billingService != null)
			return true;

		int x = 40;// wait 2s for a async bind
		while (x > 0)
		{
			try
			{
				wait(50);
			}
			catch (Throwable t)
			{
			}

			x--;

			if (billingService != null)
				return true;
		}

		return false;
	}

}
