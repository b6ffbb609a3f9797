/*
 * Orders publications by title using a Collator for the default locale, so the order follows that
 * locale's rules rather than raw character codes.
 */
package com.obnomex.p4p.account;

import java.text.Collator;
import java.util.Comparator;

final class TitleComparator implements Comparator {
    @Override
    public final int compare(Object o, Object b) {
        Publication p = (Publication) o;
        Publication pb = (Publication) b;

        int compare = Collator.getInstance().compare(p.getTitle(), pb.getTitle());
        return compare;
    }
}
