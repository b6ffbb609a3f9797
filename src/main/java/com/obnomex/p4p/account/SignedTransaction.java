/*
 * Holds a purchase identified by a sku and a token. Its product code is a key built from these
 * two, and that key also serves as the transaction id. The stream form stores type, index, key,
 * date and consumed flag. The sku and token are recovered by parsing the key, and stay null if
 * parsing returns null. isFresh and isExpired compare the purchase's age with configured
 * intervals.
 */
package com.obnomex.p4p.account;

import com.obnomex.base.AppConfig;
import com.obnomex.base.PaymentApi;
import com.obnomex.base.DeviceSettings;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

public final class SignedTransaction extends Transaction
{
	int			index;

	String	sku;
	String	token;

	SignedTransaction(int format, int index, String sku, String token, Date date)
	{
		this.purchaseType	= format;
		this.index	= index;

		// The combined key doubles as the transaction id, so no receipt JSON is written for this
		// type.
		productCode	= PaymentApi.buildPrintAboKey(sku, token, format);
		this.date 	= date;
		transactionId	= productCode;

		this.sku		= sku;
		this.token	= token;
	}

	SignedTransaction(DataInput in) throws IOException
	{
		this.purchaseType	= in.readInt();
		this.index 				= in.readInt();
		this.productCode	= in.readUTF();
		this.date 				= new Date(in.readLong());
		this.consumed 		= in.readBoolean();

		this.transactionId	= productCode;
		
		// The key is expected to split into the sku first and the token second.
		String[] parts = PaymentApi.parseKey(productCode);
		if(parts != null)
			{
				this.sku		= parts[0];
				this.token	= parts[1];
			}
	}

	public final synchronized String getToken()
	{
		return token;
	}

	@Override
	protected final void write(DataOutput out) throws IOException
	{
		// The field order must match the stream constructor: type, index, key, date, consumed
		// flag.
		out.writeInt(purchaseType);
		out.writeInt(index);
		out.writeUTF(productCode);
		out.writeLong(date.getTime());
		out.writeBoolean(consumed);
	}

	public final synchronized boolean isFresh(Date d)
	{
		// Fresh means d is strictly after the purchase date and the gap is shorter than
		// freshPeriod; a d equal to the purchase date is not fresh.
		long diff = d.getTime() - date.getTime();
		return diff > 0 && diff < AppConfig.Intervals.freshPeriod;
	}

	public final synchronized String getSku()
	{
		return sku;
	}

	public final synchronized void setPurchaseDate(Date d)
	{
		date = d;
	}

	public final synchronized int getIndex()
	{
		return index;
	}

	public final synchronized boolean isExpired()
	{
		long diff = DeviceSettings.getInstance().getCurrentDate().getTime() - date.getTime();
		// A purchase date later than the device's current date counts as expired, as does any age
		// beyond expiryPeriod.
		return diff < 0 || diff > AppConfig.Intervals.expiryPeriod;
	}
}
