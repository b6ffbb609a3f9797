package com.obnomex.util.download;

/**
 * A loader that never downloads: it reports status 0 and ignores start, stop and listeners.
 */
final class PreviewZipJob implements DownloadTask {

    final PreviewZipEntry owner;

    PreviewZipJob(PreviewZipEntry owner) {
        this.owner = owner;
    }

    @Override
    public final int getStatus2() {
        return 0;
    }

    @Override
    public final ZipEntry2 getDownload() {
        return owner;
    }

    @Override
    public final boolean start() {
        // do nothing; it's a dummy PreviewZipJob
        return false;
    }

    @Override
    public final void stop() {
        // do nothing; it's a dummy PreviewZipJob

    }

    @Override
    public final void setListener(DownloadListener listener) {
        // do nothing; it's a dummy PreviewZipJob
    }

    @Override
    public final void setProgressListener(DownloadProgressListener listener) {
        // do nothing; it's a dummy PreviewZipJob
    }
}
