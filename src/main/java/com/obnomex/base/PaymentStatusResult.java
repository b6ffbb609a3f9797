/*
 * Payload of fetchPayments: echoed appId and appKey, the server's ok flag, error text when not ok,
 * and parsed sections when ok.
 */
package com.obnomex.base;

import java.util.List;

public final class PaymentStatusResult {

	//@formatter:off
	public boolean success 			= false;
	public String appId 			= null;
	public String appKey 			= null;
	public String error 			= null;
	//@formatter:on

	public List<Section> payments = null;
}
