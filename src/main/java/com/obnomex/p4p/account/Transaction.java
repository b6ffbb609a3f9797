/*
 * Base for stored purchase records. It holds the product code, transaction id, date, type,
 * consumed flag and store receipt details, and guards its getters and consumed toggles with the
 * object's lock. Each subclass writes its own binary layout. The receipt fields travel as one JSON
 * string, which toJson produces and parseReceipt reads back.
 */
package com.obnomex.p4p.account;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

public abstract class Transaction
{	
	protected String	productCode;			
	protected String	transactionId;		
	protected Date		date;						
	protected int			purchaseType;
	protected boolean consumed 		= false;
	
	protected String	gpToken;
	protected String	originalProductId;
	protected String	priceAmount;  
	protected String	priceCurrency;
	
	/**
	 * Each subclass must write its fields in the same order its stream constructor reads them.
	 */
	protected abstract void write(DataOutput out) throws IOException;
	
	protected final void parseReceipt(String value)
	{
		try
		{
			JSONObject o = new JSONObject(value);
			// A missing transactionId becomes an empty string; the other missing keys become null.
			transactionId= o.optString("transactionId", "");
			gpToken = o.optString("gpToken", null); 
			originalProductId = o.optString("originalStoreProductId", null); 
			priceAmount = o.optString("priceAmount", null); 
			priceCurrency = o.optString("priceCurrency", null); 
		} 
		catch (Exception e) 
		{
			// Text that is not JSON is taken as a bare transaction id, and the other receipt
			// fields are left as they were.
			transactionId = value;
		}
	}

	public final synchronized String getProductCode()
	{
		return productCode;
	}
	
	public final synchronized String getTransactionId()
	{
		return transactionId;
	}
	
	public final synchronized boolean isConsumed()
	{
		return consumed;
	}
	
	public final synchronized void markConsumed()
	{
		consumed = true;
	}

	public final synchronized void markUnconsumed()
	{
		consumed = false;
	}
	
	public final synchronized int getPurchaseType()
	{
		return purchaseType;
	}
	
	public final synchronized Date getDate()
	{
		return date;
	}
	
	public final synchronized String getGpToken()
	{
		return gpToken;
	}
	
	public final synchronized String getOriginalProductId()
	{
		return originalProductId;
	}
	
	
	public final synchronized String getPriceAmount()
	{
		return priceAmount;
	}
	
	public final synchronized String getPriceCurrency()
	{
		return priceCurrency;
	}
	
	protected final String toJson()
	{
		try
		{
			JSONObject o = new JSONObject();
			// JSONObject.put drops a key whose value is null. Null receipt fields are therefore
			// simply absent, and parseReceipt maps them back to null, or to an empty id.
			o.put("transactionId", transactionId);
			o.put("gpToken", gpToken);
			o.put("originalStoreProductId", originalProductId);
			o.put("priceAmount", priceAmount);
			o.put("priceCurrency", priceCurrency);
			
			return o.toString();
		}
		catch (Exception e)
		{
			// On failure only the bare id is returned, which parseReceipt accepts as non-JSON
			// text.
			return transactionId;
		}
	}
}
