/*
 * Records a time-limited purchase: its plan, start date, expiry date and day span. It is built
 * either from store values or from a binary stream read in the exact order write() emits.
 * applyResponse overwrites the dates and span from a server reply and marks the entry consumed.
 * When the reply is not premium, applyResponse also removes this object from the issue manager's
 * entries. isValidAt tests a date against the start-to-expiry window under the object's lock.
 */
package com.obnomex.p4p.account;

import com.obnomex.base.App;
import com.obnomex.base.SubscriptionInfo;
import com.obnomex.base.DeviceSettings;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

public final class ExpiringTransaction extends Transaction
{
	int	planId;
	Date	expiryDate;
	int		durationDays;

	public ExpiringTransaction(int purchaseType, final String productCode,
		int planId, Date purchaseDate, Date expiryDate, String purchaseToken, String gpToken, String originalProductId, 
		String priceAmount, String priceCurrency)
	{
		this.purchaseType = purchaseType;
		this.productCode 	= productCode;
		this.planId				= planId;
		this.date 				= purchaseDate;
		this.expiryDate		= expiryDate;
		// A null token is stored as an empty string, so the transaction id starts out non-null.
		this.transactionId= purchaseToken == null ? "" : purchaseToken;
		
		// Without an expiry, the span runs up to the device's current date, so an open-ended
		// purchase counts the days elapsed so far.
		Date d = expiryDate != null ? expiryDate : DeviceSettings.getInstance().getCurrentDate();
		durationDays			= ScheduleCache.daysBetween(date, d);
		
		this.gpToken = gpToken; 
		this.originalProductId = originalProductId; 
		this.priceAmount = priceAmount; 
		this.priceCurrency = priceCurrency; 
	}

	public ExpiringTransaction(DataInput in) throws IOException
	{
		this.purchaseType	= in.readInt();
		this.planId				= in.readInt();
		this.date 				= new Date(in.readLong());
		this.expiryDate		= new Date(in.readLong());
		this.productCode 	= in.readUTF();
		// The receipt is the JSON text written by toJson; parseReceipt also accepts a bare id
		// here.
		parseReceipt(in.readUTF());
		this.consumed 		= in.readBoolean();
		
		// The span is not stored in the stream; it is recomputed from the two dates that were read
		// back.
		durationDays		= ScheduleCache.daysBetween(date, expiryDate);
	}

	public final synchronized Date getExpiryDate()
	{
		return expiryDate;
	}
	
	public final synchronized void applyResponse(SubscriptionInfo subResponse)
	{
		// A missing start date becomes the epoch, so later calls to getTime() on it have a value.
		this.date = subResponse.startDate == null ? new Date(0) : subResponse.startDate;
		this.durationDays = subResponse.pageCount;
		this.expiryDate = subResponse.endDate;
		this.consumed= true;
		if(!subResponse.isPremium())
			App.getInstance().getIssueManager().entries.remove(this);
	}

	@Override
	public final synchronized void write(DataOutput out) throws IOException
	{
		out.writeInt(purchaseType);
		out.writeInt(planId);
		out.writeLong(date.getTime());
		out.writeLong(expiryDate.getTime());
		out.writeUTF(productCode);
		out.writeUTF(toJson());
		out.writeBoolean(consumed);
	}

	public final boolean isValidAt(Date d)
	{
		synchronized(this)
			{
				if(date == null)
					return false;

				// With an expiry, d is valid when it is on or after the start and strictly before
				// the expiry. Without one, being on or after the start is enough.
				return expiryDate != null || date == null ? d.before(date) == false && d.before(expiryDate) : d.before(date) == false;
			}
	}

	public final synchronized int getPlanId()
	{
		return planId;
	}
}
