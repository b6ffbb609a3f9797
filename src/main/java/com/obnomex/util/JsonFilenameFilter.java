/*
 * Accepts entries whose name ends in .json in any letter case; the folder argument is ignored.
 */
package com.obnomex.util;

import java.io.File;
import java.io.FilenameFilter;

final class JsonFilenameFilter implements FilenameFilter {
    @Override
    public final boolean accept(final File folder, final String name) {
        return name.toLowerCase().endsWith(".json");
    }
}
