/*
 * Sorts CloudBookmarks by descending timestamp, returning the sign of the long difference instead
 * of casting it to int.
 */
package com.obnomex.p4p.cloud;

import java.util.Comparator;

final class NewestFirstComparator implements Comparator {
    @Override
    public final int compare(final Object o,final Object o2) {
        // b minus a: timestamps 100 and 200 give 100, which returns 1 and puts the newer one
        // first.
        final long n = ((CloudBookmark) o2).timestamp - ((CloudBookmark) o).timestamp;
        if (n > 0L) {
            return 1;
        }
        if (n < 0L) {
            return -1;
        }
        return 0;
    }
}
