/*
 * Parcelable creator that rebuilds InappMessage objects through the Parcel constructor and
 * allocates typed arrays.
 */
package com.obnomex.p4p.inappmsg;

import android.os.Parcel;
import android.os.Parcelable;

final class InappMessageCreator implements Parcelable.Creator {
	
	public final Object createFromParcel(Parcel in) {
		return new InappMessage(in);
	}

	public final Object[] newArray(int size) {
		return new InappMessage[size];
	}
	
}
