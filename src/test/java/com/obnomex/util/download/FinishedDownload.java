/*
 * Makes an issue look downloaded for tests. create builds a ZipEntry2 for the id inside the zips
 * folder, and finish selects its first entry, sets state 3 and flushes it.
 */
package com.obnomex.util.download;

import java.io.File;
import java.io.IOException;

/**
 * Test fixture: an issue downloaded earlier, as ZipDownloadTask leaves a finished download (the
 * info file written, no pack file, so the entry reads as state 3).
 */
public final class FinishedDownload {

    private FinishedDownload() {
    }

    public static void finish(ZipEntry2 entry) throws IOException {
        entry.selectEntry(0);
        entry.setState(3);
        entry.flush();
    }

    /** A finished download named id in the downloads folder zips (STORAGE/.zips); returns its folder. */
    public static File create(File zips, String id) throws IOException {
        // The folder must exist before the entry is built in it; mkdirs returns false if the
        // folder is already there, and that result is ignored.
        zips.mkdirs();
        ZipEntry2 entry = new ZipEntry2(null, zips, id, id + ".zip", "", 0L);
        finish(entry);
        return entry.getDir();
    }
}
