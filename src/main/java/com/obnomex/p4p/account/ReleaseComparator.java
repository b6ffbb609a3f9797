/*
 * Orders publications by newest release first, falling back to title order when the dates are
 * equal.
 */
package com.obnomex.p4p.account;

import java.util.Comparator;

final class ReleaseComparator implements Comparator {
    @Override
    public final int compare(Object o, Object b) {
        Publication p = (Publication) o;
        Publication pb = (Publication) b;

        // Comparing pb to p reverses the natural order, so the later date sorts earlier.
        int compare = pb.getReleaseDate().compareTo(p.getReleaseDate());
        if (compare == 0) {
            compare = Publication.titleComparator.compare(p, pb);
        }

        return compare;
    }
}
