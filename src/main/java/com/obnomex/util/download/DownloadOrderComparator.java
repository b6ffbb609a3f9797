/*
 * Orders download entries by creation time, oldest first, so the manager's queue puts the
 * earliest-created pending entry at its head.
 */
package com.obnomex.util.download;

import java.util.Comparator;

final class DownloadOrderComparator implements Comparator {
    final DownloadManager manager;

    DownloadOrderComparator(DownloadManager manager){
        this.manager = manager;
    }

    public final int compare(Object o1, Object o2) {
        ZipEntry2 z1 = (ZipEntry2)o1;
        ZipEntry2 z2 = (ZipEntry2)o2;

        // Created times 100 and 250 give -150, so the result is -1 and the first entry sorts
        // earlier.
        if(z1.getCreatedTime()-z2.getCreatedTime()<0) return -1;
        else if(z1.getCreatedTime()-z2.getCreatedTime()>0) return 1;
        else return 0;
    }
}
