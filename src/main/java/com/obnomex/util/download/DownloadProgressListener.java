package com.obnomex.util.download;

/**
 * Reports start and byte progress of a download task.
 */
public interface DownloadProgressListener {
    public void onStarted(DownloadTask download);

    public void onProgress(DownloadTask download, int downloaded, int total);
}
