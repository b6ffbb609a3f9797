/*
 * One purchase row from a payments array. The constructor parses the yyyy-MM-dd date with
 * PaymentApi.dateFormat, and parsedDate stays null when that fails. Equality and hash use only
 * days, the date string and parsedDate, ignoring transaction, gpToken and store product ids.
 * parsePurchases relies on this to drop duplicates, so rows with the same date and days collapse
 * even if their ids differ.
 */
package com.obnomex.base;

import java.util.Date;

public final class Purchase {
	//@formatter:off
	public String date;
	public int days;
	public String transactionId;  
	public String gpToken;  
	public String storeProductId;
	
	public Date parsedDate;
	//@formatter:on

	public Purchase(String date, int days, String transactionid, String slaadje, String myoriginalstoreproductid) {
		this.date = date;
		this.days = days;
		this.storeProductId = myoriginalstoreproductid;
		this.gpToken = slaadje;
		this.transactionId = transactionid;

		try {
			// A null or malformed date throws here and is swallowed, so construction never fails
			// on the date.
			parsedDate = PaymentApi.dateFormat.parse(this.date);
		} catch (Throwable t) {
			// parsed date stays unset
		}

	}

	@Override
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Purchase other = (Purchase) obj;
		if (days != other.days) {
			return false;
		}
		if (date == null) {
			if (other.date != null) {
				return false;
			}
		} else if (!date.equals(other.date)) {
			return false;
		}
		if (parsedDate == null) {
			if (other.parsedDate != null) {
				return false;
			}
		} else if (!parsedDate.equals(other.parsedDate)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + days;
		result = prime * result + (date == null ? 0 : date.hashCode());
		// Built from the same three fields as equals, so equal purchases always hash alike.
		result = prime * result + (parsedDate == null ? 0 : parsedDate.hashCode());
		return result;
	}

}
