/*
 * Holds the process-wide billing instance and the lookup state that store implementations share.
 * initGooglePlay must run first: it disposes any earlier instance, stores the sku mapper and
 * public key, then creates a GooglePlayPayLib, which getInstance returns until the next init.
 * applyConfig fills the static subscription map on its own, and hasConfigKey, appendConfigSuffix
 * and stripSuffix read that map to turn skus into store subscription ids and back. Subclasses
 * supply the purchase, inventory, restore, activity-result and dispose behaviour, and
 * getAccountUid gives a per-installation id kept in shared preferences.
 */
package com.obnomex.paylib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obnomex.paylib.billing.GooglePlayPayLib;
import com.obnomex.paylib.google.PurchaseVerifier;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The payment library: one store billing implementation per process, reached through
 * getInstance() once an init method has run.
 */
public abstract class PayLib
{
	/**
	 * Maps the product ids of the app to the ids of a store and back.
	 */
	public interface SkuMapper
	{
		String toStoreSku(String sku);

		/**
		 * Same as toStoreSku.
		 */
		String toServiceSku(String sku);

		String fromStoreSku(String storeSku);

		/**
		 * Same as fromStoreSku.
		 */
		String toAbstractSku(String storeSku);

		/**
		 * Same as fromStoreSku.
		 */
		String stripSuffix(String storeSku);
	}

	/**
	 * Volatile so a thread calling getInstance sees the instance set by the synchronized init.
	 */
	private static volatile PayLib				instance;
	private static volatile SkuMapper			skuMapper;

	/**
	 * Subscription config from the account ("googleSubsConfig"): product id in lower case to the
	 * suffix of its store subscription id.
	 */
	protected static volatile Map<String, String>	subsConfig	= Collections.emptyMap();

	public final Context						context;

	/**
	 * Cached after the first successful getAccountUid call and guarded by that method's lock.
	 */
	private String								accountUid;

	protected PayLib(Context context)
	{
		this.context = context;
	}

	/**
	 * Null until an init method has run.
	 */
	public static PayLib getInstance()
	{
		return instance;
	}

	/**
	 * The sku mapper given to the init method, or null.
	 */
	public static SkuMapper getSkuMapper()
	{
		return skuMapper;
	}

	/**
	 * Starts the Google Play billing.
	 *
	 * @param context the application context
	 * @param publicKey the base64 public key of the app in the Play console; purchases are verified
	 *            against it
	 * @param extended asks for the extended v3 library; there is no setup for it, so the basic
	 *            Google Play library is started either way
	 * @param mapper maps product ids to Play product ids, or null to use them in lower case
	 */
	public static synchronized void initGooglePlay(Context context, String publicKey, boolean extended, SkuMapper mapper)
	{
		// The earlier instance releases its store connection before it is replaced, so a second
		// init does not leave a bound service behind.
		if (instance != null)
		{
			instance.dispose();
		}
		skuMapper = mapper;
		// The key is handed to PurchaseVerifier before the new instance exists, and the instance
		// also keeps it for its own checks.
		PurchaseVerifier.setPublicKey(publicKey);
		instance = new GooglePlayPayLib(context, publicKey);
	}

	/**
	 * Applies the subscription config of the account, a JSON object of product id to the suffix
	 * its store subscription id carries (e.g. {"abo.monat":".sub"}). A missing or unreadable
	 * config means no product is sold as a subscription.
	 */
	public static void applyConfig(String config)
	{
		// A new map is built and then swapped in whole, so readers see either the old config or
		// the new one, never a half-filled map.
		final HashMap<String, String> map = new HashMap<String, String>();
		if (config != null && config.length() > 0)
		{
			try
			{
				final JSONObject json = new JSONObject(config);
				final Iterator<String> it = json.keys();
				while (it.hasNext())
				{
					final String sku = it.next();
					// Keys are lowered to match the lookups in hasConfigKey and
					// appendConfigSuffix; keys that differ only in case collapse into one entry.
					map.put(sku.toLowerCase(), json.getString(sku));
				}
			}
			catch (Throwable t)
			{
				// Any parse error also drops the entries already read, so a partly bad config
				// counts as empty rather than partial.
				map.clear();
			}
		}
		// The unmodifiable wrapper keeps callers from changing the shared map.
		subsConfig = Collections.unmodifiableMap(map);
	}

	/**
	 * The id of the store account the local data of the app belongs to. The Play store tells no
	 * account, so it is an id made once per installation and kept in the library's preferences.
	 * Null while the library has no context.
	 */
	public synchronized String getAccountUid()
	{
		if (accountUid == null && context != null)
		{
			final SharedPreferences prefs = context.getSharedPreferences("paylib", Context.MODE_PRIVATE);
			String uid = prefs.getString("accountUid", null);
			if (uid == null)
			{
				uid = UUID.randomUUID().toString();
				// commit writes synchronously; later calls, in this process or after a restart,
				// find the stored id and never create another.
				prefs.edit().putString("accountUid", uid).commit();
			}
			accountUid = uid;
		}
		return accountUid;
	}

	/**
	 * True when the store sku is sold as a subscription.
	 */
	public final boolean hasConfigKey(String sku)
	{
		// Lower-casing matches how applyConfig stored the keys, e.g. "Abo.Monat" finds
		// "abo.monat".
		return subsConfig.containsKey(sku.toLowerCase());
	}

	/**
	 * The store subscription id of a sku: the sku with its configured suffix.
	 */
	public final String appendConfigSuffix(String sku)
	{
		final String suffix = subsConfig.get(sku.toLowerCase());
		// With {"abo.monat":".sub"}, "abo.monat" gives "abo.monat.sub", and a sku with no entry
		// comes back unchanged.
		return suffix == null ? sku : sku + suffix;
	}

	/**
	 * The sku of a store subscription id: the id without the suffix configured for that sku.
	 */
	public final String stripSuffix(String storeSku)
	{
		for (Map.Entry<String, String> entry : subsConfig.entrySet())
		{
			final String suffix = entry.getValue();
			// An empty suffix never matches, and the part left over must equal the configured sku
			// ignoring case, so "abo.monat.sub" gives "abo.monat" but "other.sub" stays as it is.
			if (suffix.length() > 0 && storeSku.endsWith(suffix)
					&& storeSku.substring(0, storeSku.length() - suffix.length()).equalsIgnoreCase(entry.getKey()))
			{
				return storeSku.substring(0, storeSku.length() - suffix.length());
			}
		}
		return storeSku;
	}

	/**
	 * Starts the store purchase of item. The listener gets the result.
	 *
	 * @return the developer payload of the purchase, or null when none could be started
	 */
	public abstract String startPurchase(Activity activity, PurchaseListener listener, ProductItem item, Object extra);

	/**
	 * Loads the store details of the products; the listener gets them on the main thread.
	 */
	public abstract void queryInventory(InventoryListener listener, List<String> skus);

	/**
	 * Reads the purchases the store reports as owned and hands them to the listener.
	 *
	 * @return false when a restore is running already
	 */
	public abstract boolean startRestore(PurchaseResultListener listener, Object extra);

	/**
	 * Takes the result of the store's purchase screen.
	 *
	 * @return true when the request code belongs to the library
	 */
	public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent intent);

	/**
	 * Releases the store connection.
	 */
	public abstract void dispose();
}
