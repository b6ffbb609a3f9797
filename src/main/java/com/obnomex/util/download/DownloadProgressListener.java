package com.obnomex.util.download;

/**
 * Reports byte progress and failure of a download task.
 */
public interface DownloadProgressListener {
    public void onFailed(DownloadTask download);

    public void onProgress(DownloadTask download, int downloaded, int total);
}
