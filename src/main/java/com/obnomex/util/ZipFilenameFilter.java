/*
 * Accepts file names ending in ".zip" in any letter case, for directory listings.
 */
package com.obnomex.util;

import java.io.File;
import java.io.FilenameFilter;

final class ZipFilenameFilter implements FilenameFilter {
    @Override
    public final boolean accept(final File folder, final String name) {
        // So "Data.ZIP" passes, but "data.zip.bak" does not.
        return name.toLowerCase().endsWith(".zip");
    }
}
