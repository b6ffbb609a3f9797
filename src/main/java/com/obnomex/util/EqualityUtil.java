/*
 * Null-tolerant equality: two nulls are equal, otherwise the first value's equals decides, and API
 * 19 and later delegates to Objects.equals.
 */
package com.obnomex.util;

import android.os.Build;

import java.util.Objects;

public final class EqualityUtil {

    @SuppressWarnings("all")
    public static boolean objectsEqual(final Object firstValue, final Object secondValue) {
        return Build.VERSION.SDK_INT>=19
                ?Objects.equals(firstValue, secondValue)
                :firstValue==secondValue||firstValue!=null&&firstValue.equals(secondValue);
    }
}
