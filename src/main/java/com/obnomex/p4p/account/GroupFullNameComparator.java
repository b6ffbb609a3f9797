/*
 * Sorts product groups by full name using the default-locale Collator, so the order follows locale
 * rules rather than raw character codes.
 */
package com.obnomex.p4p.account;

import java.text.Collator;
import java.util.Comparator;

final class GroupFullNameComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        ProductGroup p1 = (ProductGroup) a;
        ProductGroup p2 = (ProductGroup) b;
        // A null full name sorts before any non-null one, and two nulls compare as equal.
        if (p1.getFullName() == null || p2.getFullName() == null) {
            return p1.getFullName() == null ? (p2.getFullName() == null ? 0 : -1) : 1;
        }
        return Collator.getInstance()
                       .compare(p1.getFullName(), p2.getFullName());
    }
}
