/*
 * A DownloadManager that keeps nothing: each createDownload gives back a PreviewZipEntry with no
 * directory, listDownloads gives a new empty list on each call and stopAll does nothing.
 */
package com.obnomex.util.download;

import java.util.ArrayList;
import java.util.List;

public final class DefaultZipCache extends DownloadManager {

    @Override
    public final ZipEntry2 createDownload(
            String id,
            String url,
            String checksum,
            long modifiedTime
    ) {

        // return a dummy download entry

        try {
            // With a null directory the entry has no files. Any Throwable from construction is
            // caught and turned into a null result.
            return new PreviewZipEntry(
                    this, null, id, url, checksum, modifiedTime
            );
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public final ZipEntry2 createDownload(
            String id,
            String[] url,
            String checksum,
            long modifiedTime
    ) {

        // return a dummy download entry

        try {
            return new PreviewZipEntry(
                    this, null, id, url, checksum, modifiedTime
            );
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public final List<ZipEntry2> listDownloads() {
        // return nothing
        return new ArrayList<ZipEntry2>();
    }

    @Override
    public final synchronized void stopAll() {
        // do nothing
    }
}
