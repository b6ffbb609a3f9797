/*
 * Payload of checkProductStatus: appId holds the package, appKey the product id; error is set only
 * when not ok.
 */
package com.obnomex.base;

public final class ReceiptResult {
	//@formatter:off
	public boolean success 			= false;
	public String appId 			= null;
	public String appKey 			= null;
	public String error 			= null;  
	//@formatter:on
}
