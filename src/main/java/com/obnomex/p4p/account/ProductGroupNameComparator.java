/*
 * Raw comparator: each argument is cast to ProductGroup, so any other type throws
 * ClassCastException before any names are compared.
 */
package com.obnomex.p4p.account;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders groups by name using the default locale's collation.
 */
final class ProductGroupNameComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        ProductGroup p1 = (ProductGroup) a;
        ProductGroup p2 = (ProductGroup) b;
        return Collator.getInstance()
                       .compare(p1.getName(), p2.getName());
    }
}
