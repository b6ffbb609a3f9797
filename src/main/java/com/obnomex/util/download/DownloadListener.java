/*
 * Callback that receives the download task it is being notified about.
 */
package com.obnomex.util.download;

public interface DownloadListener {
	public void onDownloadUpdate(DownloadTask handle);
}
