/*
 * Parcelable creator for P4PAudioItemContentResolver that rebuilds it through its Parcel
 * constructor and sizes typed arrays for the framework.
 */
package com.obnomex.audio.content;

import android.os.Parcel;
import android.os.Parcelable;

final class ResolverCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        return new P4PAudioItemContentResolver(in, (byte) 0);
    }

    @Override
    public final Object[] newArray(int size) {
        return new P4PAudioItemContentResolver[size];
    }
}
