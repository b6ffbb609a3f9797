/*
 * Parses decimal numbers, returning the given default for null, malformed or out-of-range text;
 * for example, parseInt("2147483648", 0) returns 0.
 */
package com.obnomex.util;

public final class ParseUtils {
    public static int parseInt(String s, int defaultVal)  {
        try {
            return Integer.parseInt(s);
        } catch (Throwable th) {
            return defaultVal;

        }
    }

    public static long parseLong(String s, long defaultVal)  {
        try {
            return Long.parseLong(s);
        } catch (Throwable th) {
            return defaultVal;
        }
    }
}
