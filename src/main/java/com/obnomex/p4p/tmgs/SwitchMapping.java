/*
 * Table that maps each DownloadStatus ordinal to a fixed case number from 1 to 7. Slots for
 * statuses not listed stay 0. Each assignment catches NoSuchFieldError, so if a constant is absent
 * from the enum at run time, its slot is simply left at 0.
 */
package com.obnomex.p4p.tmgs;

final class SwitchMapping {
    static final int[] ordinalMap;


    static {
        ordinalMap = new int[DownloadStatus.values().length];
        try { ordinalMap[DownloadStatus.DOWNLOADING.ordinal()] = 1; } catch (NoSuchFieldError e) {
        }
        try { ordinalMap[DownloadStatus.PARTIAL.ordinal()] = 2; } catch (NoSuchFieldError e) {
        }
        try { ordinalMap[DownloadStatus.LOCAL.ordinal()] = 3; } catch (NoSuchFieldError e1) {
        }
        try { ordinalMap[DownloadStatus.CLOUD.ordinal()] = 4; } catch (NoSuchFieldError e2) {
        }
        try { ordinalMap[DownloadStatus.HEADER.ordinal()] = 5; } catch (NoSuchFieldError e3) {
        }
        try { ordinalMap[DownloadStatus.AVAILABLE.ordinal()] = 6; } catch (NoSuchFieldError e4) {
        }
        try { ordinalMap[DownloadStatus.FREE.ordinal()] = 7; } catch (NoSuchFieldError e5) {
        }
    }
}
