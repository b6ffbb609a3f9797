/*
 * Records a one-off purchase with a quantity. It is built from store values, or read back from a
 * stream in the exact order write() emits: type, quantity, date, product code, JSON receipt and
 * consumed flag. applyResponse takes the start date from a server reply and marks the entry
 * consumed. When the reply is not premium, applyResponse also removes the issue manager's record
 * keyed by the reply's sort index.
 */
package com.obnomex.p4p.account;

import com.obnomex.base.App;
import com.obnomex.base.SubscriptionInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

public final class ProductTransaction extends Transaction
{
	int	quantity;

	ProductTransaction(int purchaseType, int quantity, Date purchaseDate,	final String productCode, 
		String purchaseToken, String gpToken, String originalProductId, String priceAmount, String priceCurrency)
	{
		this.purchaseType 		= purchaseType;
		this.quantity					= quantity;
		this.date 						= purchaseDate;
		this.productCode 			= productCode;
		// A null token is stored as an empty string, so the transaction id starts out non-null.
		this.transactionId		= purchaseToken == null ? "" : purchaseToken;
		
		this.gpToken = gpToken; 
		this.originalProductId = originalProductId; 
		this.priceAmount = priceAmount; 
		this.priceCurrency = priceCurrency; 
	}

	ProductTransaction(DataInput in) throws IOException
	{
		this.purchaseType	= in.readInt();
		this.quantity			= in.readInt();
		this.date 				= new Date(in.readLong());
		this.productCode 	= in.readUTF();
		// The receipt is the JSON text from toJson, or a bare id that parseReceipt keeps as the
		// transaction id.
		parseReceipt(in.readUTF());
		this.consumed 		= in.readBoolean();
	}
	
	public final synchronized int getQuantity()
	{
		return quantity;
	}
	
	public final synchronized void applyResponse(SubscriptionInfo subResponse)
	{
		// The reply's start date replaces the stored purchase date as given, with no null
		// fallback.
		this.date = subResponse.startDate;
		this.consumed= true;
		// The record to remove is identified by the reply's sortIndex, boxed as an Integer.
		if(!subResponse.isPremium())
			App.getInstance().getIssueManager().records.remove(Integer.valueOf(subResponse.sortIndex));
	}

	/**
	 * The field order here must stay identical to the stream constructor, or reading back shifts
	 * every field.
	 */
	@Override
	protected final void write(DataOutput out) throws IOException
	{
		out.writeInt(purchaseType);
		out.writeInt(quantity);
		out.writeLong(date.getTime());
		out.writeUTF(productCode);
		out.writeUTF(toJson());
		out.writeBoolean(consumed);
	}
}
