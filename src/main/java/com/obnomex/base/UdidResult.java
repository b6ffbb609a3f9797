/*
 * Payload of fetchUdidStatus: echoed appId and udid, whether status was ok, and error text
 * otherwise.
 */
package com.obnomex.base;

public final class UdidResult {

	//@formatter:off
	public boolean success 			= false;
	public String appId 			= null;
	public String udid 				= null;
	public String error 			= null; 
	//@formatter:on
}
