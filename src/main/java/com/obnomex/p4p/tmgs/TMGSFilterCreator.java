/*
 * Rebuilds TMGSFilter objects from a Parcel and creates typed arrays of them for Android's
 * Parcelable.Creator contract.
 */
package com.obnomex.p4p.tmgs;

import android.os.Parcel;
import android.os.Parcelable;

final class TMGSFilterCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		return new TMGSFilter(parcel);
	}

	@Override
	public final Object[] newArray(int size) {
		return new TMGSFilter[size];
	}
}
