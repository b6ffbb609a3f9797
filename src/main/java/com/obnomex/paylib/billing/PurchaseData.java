/*
 * Parses the JSON of one purchase from the billing service into fields, keeping the raw JSON and
 * signature. Missing fields become empty or zero through the opt getters; only malformed JSON
 * throws. valid requires a non-empty productId, token and signature.
 */
package com.obnomex.paylib.billing;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class PurchaseData
{
	final GooglePlayPayLib client;
	
	String orderId;
	String packageName;
	String productId;
	long purchaseTime;
	int purchaseState;
	String developerPayload;
	String purchaseToken;
	String json;
	String signature;
	String purchaseType;
	boolean valid = false;

	public PurchaseData(GooglePlayPayLib cl, String inPurchaseType, String inJson, String inSig) throws JSONException
	{
		client = cl;
		
		purchaseType = inPurchaseType;
		json = inJson;

		JSONObject o = new JSONObject(json);
		orderId = o.optString("orderId");
		packageName = o.optString("packageName");
		productId = o.optString("productId");
		purchaseTime = o.optLong("purchaseTime");
		purchaseState = o.optInt("purchaseState");
		developerPayload = o.optString("developerPayload");
		// "token" is preferred, with "purchaseToken" as the fallback.
		purchaseToken = o.optString("token", o.optString("purchaseToken"));
		
		signature = inSig;
		
        valid = !TextUtils.isEmpty(productId) &&	
        		!TextUtils.isEmpty(purchaseToken) &&
        		!TextUtils.isEmpty(signature);
	}
}
