/*
 * Orders media by ascending area, width times height, so smaller media come first.
 */
package com.obnomex.p4p.media;

import java.util.Comparator;

final class AreaComparator implements Comparator<Media> {
    AreaComparator() {
    }

    @Override
    public final int compare(Media left, Media right) {
        return left.width * left.height - right.width * right.height;
    }
}
