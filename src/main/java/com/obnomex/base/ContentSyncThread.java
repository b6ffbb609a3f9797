/*
 * Background thread that waits for network and then refreshes the current account's files into the
 * cache manager. Each FileEntry that the cache manager reports stale for its key and modified
 * stamp is fetched as text. When the result is valid, the body is saved with that same stamp. A
 * failure on one entry is swallowed so the remaining entries still sync.
 */
package com.obnomex.base;

import com.obnomex.p4p.account.FileEntry;
import com.obnomex.util.NetUtil;
import com.obnomex.util.Result;

import java.util.List;

public class ContentSyncThread extends Thread {
    public static final String TAG = ContentSyncThread.class.getSimpleName();

    @Override
    public void run() {
        int seconds = AppConfig.retrySeconds;
        // Polls once per second. With retrySeconds 5 and no network, the loop sleeps at most five
        // times before the check below gives up.
        while (seconds > 0 && !DeviceSettings.isNetworkAvailable()) {
            seconds--;
            try {
                sleep(1000);
            } catch (Throwable t) {
            }
        }
        if (!DeviceSettings.isNetworkAvailable()) {
            return;
        }

        if (App.getInstance().getAppState() == null || App.getInstance().getAppState().getAccount() == null) {
            return;
        }

        // Without an app state or account there is nothing to sync, so the thread ends early.
        final List<FileEntry> lst = App.getInstance().getAppState().getAccount().getFiles();

        for (FileEntry fileEntry : lst) {
            try {
                final boolean shouldRefresh = App.getInstance().getCacheManager().isStale(fileEntry.key, fileEntry.modified);
                if (shouldRefresh) {
                    final Result<String> dres = NetUtil.fetchFixCharset(fileEntry.url);

                    if (dres.isValid()) {
                        App.getInstance().getCacheManager().saveText(fileEntry.key, dres.getBody(), fileEntry.modified);
                    }
                }
            } catch (Throwable t) {
            }
        }
    }
}
