/*
 * Sorts groups so the one with the newest latest document comes first. Groups that are null or
 * have no document go last, and ties on release date fall back to nameComparator.
 */
package com.obnomex.p4p.account;

import java.util.Comparator;

final class GroupRecencyComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        ProductGroup pg1 = (ProductGroup) a;
        ProductGroup pg2 = (ProductGroup) b;
        boolean none1 = pg1 == null || pg1.getLatestDocument() == null;
        boolean none2 = pg2 == null || pg2.getLatestDocument() == null;
        // If both sides lack a document they are equal; otherwise the side without one sorts after
        // the other.
        if (none1 || none2) return none1 == none2 ? 0 : (none1 ? 1 : -1);
        // The arguments are swapped (pg2 against pg1) so that later release dates come first.
        int diff = pg2.getLatestDocument()
                      .getReleaseDateFull()
                      .compareTo(pg1.getLatestDocument()
                                    .getReleaseDateFull());
        return diff == 0 ? ProductGroup.nameComparator.compare(pg1, pg2) : diff;
    }
}
