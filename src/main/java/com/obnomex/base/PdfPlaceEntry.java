/*
 * One entry from fetchPdfPlaces. pdfDocument stays -1 for multi-place replies, and date is the
 * server time shared by one response.
 */
package com.obnomex.base;

import java.util.Date;

public final class PdfPlaceEntry {

	// subscription info
	//@formatter:off
	public String productId;
	public String orderId;
	
	public int pdfPlace;
	public int pdfDocument 	= -1;
	public int days;

	// place related
	public Date date;
	//@formatter:on

}
