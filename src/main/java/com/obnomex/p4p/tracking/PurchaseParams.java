/*
 * A JSON object built fluently for the purchase event, whose text form trackPurchase sends. The
 * constructor sets is_restored and is_renewal to "0", and each with-method returns this so calls
 * chain.
 */
package com.obnomex.p4p.tracking;

import org.json.JSONObject;

public final class PurchaseParams extends JSONObject {
	public PurchaseParams(String transactionId) {
		// A JSONException or other failure here leaves whichever keys were already put.
		try {
			put("transaction_id", transactionId);
			put("is_restored", "0");
			put("is_renewal", "0");
		} catch (Throwable ignore) {
			// JSONException, NullPointerException, ...
		}
	}

	public final PurchaseParams withAmount(String value) {
		// A null value leaves the key out and returns this; the same holds for the currency,
		// original store product and token setters.
		if (value == null) return this;

		try {
			put("amount", value);
		} catch (Throwable ignore) {
			// JSONException, NullPointerException, ...
		}

		return this;
	}

	public final PurchaseParams withRestored(boolean value) {
		try {
			put("is_restored", ("1"));
		} catch (Throwable ignore) {
			// JSONException, NullPointerException, ...
		}

		return this;
	}

	public final PurchaseParams withCurrency(String value) {
		if (value == null) return this;

		try {
			put("currency", value);
		} catch (Throwable ignore) {
			// JSONException, NullPointerException, ...
		}

		return this;
	}

	public final PurchaseParams withRenewal(boolean value) {
		try {
			put("is_renewal", "1");
		} catch (Throwable ignore) {
			// JSONException, NullPointerException, ...
		}

		return this;
	}

	public final PurchaseParams withOriginalStoreProduct(String value) {
		if (value == null) return this;

		try {
			put("original_store_product", value);
		} catch (Throwable ignore) {
			// JSONException, NullPointerException, ...
		}

		return this;
	}

	/**
	 * is_sandbox is absent from the JSON until this is called.
	 */
	public final PurchaseParams withSandbox(boolean value) {
		try {
			put("is_sandbox", "1");
		} catch (Throwable ignore) {
			// JSONException, NullPointerException, ...
		}

		return this;
	}

	public final PurchaseParams withGpToken(String value) {
		if (value == null) return this;

		try {
			put("gp_token", value);
		} catch (Throwable ignore) {
			// JSONException, NullPointerException, ...
		}

		return this;
	}
}
