/*
 * Parses one purchase JSON string from the store into fields, and marks it valid only when product
 * id, token and signature are all non-empty.
 */
package com.obnomex.paylib.billing;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class PurchaseData2
{
	String		developerPayload;
	boolean		valid;
	String		itemType;
	String		orderId;
	String		packageName;
	String		productId;
	long		purchaseTime;
	int			purchaseState;
	String		purchaseJson;
	String		signature;
	String		token;

	final PayLibGoogleApi3 owner;

	public PurchaseData2( final PayLibGoogleApi3 owner, final String itemType, final String purchaseJson, final String signature ) throws JSONException
	{
		this.owner = owner;
		this.valid = false;
		this.itemType = itemType;
		this.purchaseJson = purchaseJson;
		// Malformed JSON throws JSONException out of the constructor, so no instance is built.
		JSONObject json = new JSONObject( this.purchaseJson );
		this.orderId = json.optString( "orderId" );
		this.packageName = json.optString( "packageName" );
		this.productId = json.optString( "productId" );
		this.purchaseTime = json.optLong( "purchaseTime" );
		this.purchaseState = json.optInt( "purchaseState" );
		this.developerPayload = json.optString( "developerPayload" );
		// The token comes from "token", falling back to "purchaseToken", and is empty when neither
		// key exists.
		this.token = json.optString( "token", json.optString( "purchaseToken" ) );
		this.signature = signature;
		// valid first holds whether any required field is empty and is then negated.
		this.valid = TextUtils.isEmpty( this.productId ) || TextUtils.isEmpty( this.token ) || TextUtils.isEmpty( this.signature );
		this.valid = !this.valid;
	}
}
