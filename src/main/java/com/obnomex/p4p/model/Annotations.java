/*
 * Static helpers that link issue folders to MediaCache: prepare sets the cache up for a data
 * folder, and load reads one issue's catalog.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.media.MediaCache;
import com.obnomex.p4p.media.MediaCatalog;

import java.io.File;

/**
 * Media annotations of an opened issue. An issue's files lie in its own folder inside the data
 * folder, and its catalog is the media.json in that folder.
 */
public final class Annotations {

    private Annotations() {
    }

    /**
     * Points the media cache, which supplies the page icons, at the data folder holding the issue
     * folders, unless it already is.
     */
    public static void prepare(final File dataDir) {
        // A null folder leaves the cache untouched.
        if (dataDir == null) return;
        final MediaCache cache = MediaCache.getInstance();
        // The icons folder is a sibling of the data folder: for /x/data it is /x/icons, compared
        // by absolute path.
        final File iconsDir = new File(dataDir.getParentFile(), "icons");
        // The cache is reinitialized when there is none, when it has no icons folder, or when its
        // folder differs; repeated calls with the same data folder do nothing.
        if (cache == null || cache.getIconsDir() == null
                || !cache.getIconsDir().getAbsolutePath().equals(iconsDir.getAbsolutePath())) {
            MediaCache.initialize(dataDir);
        }
    }

    /**
     * The catalog in the issue's folder (the document's file); null when it cannot be read.
     */
    public static MediaCatalog load(final File issueDir) {
        return MediaCache.readCatalog(issueDir);
    }
}
