/*
 * Sorts groups by ascending order value and falls back to ProductGroup.nameComparator when two
 * groups share the same order.
 */
package com.obnomex.p4p.account;

import java.util.Comparator;

final class GroupOrderComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        ProductGroup pg1 = (ProductGroup) a;
        ProductGroup pg2 = (ProductGroup) b;
        int diff = pg1.getOrder() - pg2.getOrder();
        return diff == 0 ? ProductGroup.nameComparator.compare(pg1, pg2) : diff;
    }
}
