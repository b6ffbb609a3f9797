/*
 * Orders strings with the collator from FileUtil.getCollator, fetched once per comparator;
 * non-string elements fail with a ClassCastException.
 */
package com.obnomex.util;

import java.text.Collator;
import java.util.Comparator;

final class CollatorComparator implements Comparator {
    Collator collator = FileUtil.getCollator();

    @Override
    public final int compare(Object obj, Object obj2) {
        return this.collator.compare((String) obj, (String) obj2);
    }
}
