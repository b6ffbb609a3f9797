/*
 * Orders AudioItems by where, in the resolver's items list, the first article each one refers to
 * sits; items matching no article get -1 and sort first. For example, indexes 3 and 1 compare as
 * 2, so the second item comes first.
 */
package com.obnomex.audio.content;

import java.util.Comparator;

final class ItemOrderComparator implements Comparator {
    final P4PAudioItemContentResolver resolver;

    ItemOrderComparator(P4PAudioItemContentResolver resolver) {
        this.resolver = resolver;
    }

    // Position of the first resolver article that the item refers to, or -1
    private int findIndex(AudioItem lhs) {
        for (ArticleInfo ai : resolver.items) {
            if (lhs.matchesId(ai.getArticleId())) {
                return resolver.items.indexOf(ai);
            }
        }
        return -1;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        return findIndex((AudioItem) lhs) - findIndex((AudioItem) rhs);
    }
}
