/*
 * Integer codes for purchase kinds, in a constants-only class whose private constructor prevents
 * instances; the values run from 1 to 8 without gaps.
 */
package com.obnomex.p4p.tracking;

/**
 * Purchase kinds reported with the "purchase" event; 0 stands for an unknown kind.
 */
final class PurchaseType {
	static final int SINGLE = 1;
	static final int ABO = 2;
	static final int BUNDLE = 3;
	static final int COUPON = 4;
	static final int FREEISSUE = 5;
	static final int PRINTABO = 6;
	static final int PROBEABO = 7;
	static final int AUTORENEWAL = 8;

	private PurchaseType() {
	}
}
