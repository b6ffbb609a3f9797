/*
 * Orders ProductTransaction objects by date, earliest first, using before/after checks so equal
 * dates compare as 0; any other argument type fails the cast.
 */
package com.obnomex.p4p.account;

import java.util.Comparator;

final class DateOrderComparator implements Comparator {
    private synchronized int compareDates(ProductTransaction a, ProductTransaction b) {
        return a.getDate()
                .before(b.getDate()) ? -1 : a.getDate().after(b.getDate()) ? 1 : 0;
    }

    @Override
    public final int compare(Object a, Object b) {
        ProductTransaction p1 = (ProductTransaction) a;
        ProductTransaction p2 = (ProductTransaction) b;
        return compareDates(p1, p2);
    }
}
