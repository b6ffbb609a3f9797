/*
 * Handle for one download: start or stop it, read a status code, attach listeners, and reach its
 * entry.
 */
package com.obnomex.util.download;

public interface DownloadTask {
    public void setListener(DownloadListener listener);

    public void setProgressListener(DownloadProgressListener listener);

    public boolean start();
    public void stop();

    public int getStatus2();

    public ZipEntry2 getDownload();
}
