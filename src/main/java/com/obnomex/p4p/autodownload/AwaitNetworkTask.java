/*
 * Waits off the main thread for a network that hasProperNetwork accepts, then runs the same init
 * steps as onStartCommand's network branch. If none appears, it leaves the foreground and posts
 * NotifyStopTask to the main thread.
 */
package com.obnomex.p4p.autodownload;

import android.os.Handler;
import android.os.Looper;

import com.obnomex.events.EventBus;
import com.obnomex.base.App;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.FLog;

final class AwaitNetworkTask implements Runnable {
    final AutoDownloadService service;

    AwaitNetworkTask(AutoDownloadService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        FLog.info("AutoDownloadService", "onStartCommand -> Awaiting proper network...");
        int maxWaitRetries = 30;
        // Polls once a second up to 30 times, so about 30 seconds at most; an interrupted sleep is
        // ignored and polling goes on.
        while (!AutoDownloadService.hasProperNetwork() && maxWaitRetries > 0) {
            maxWaitRetries--;
            try {
                Thread.sleep(1000);
            } catch (Throwable ignore) {
            }
        }
        // Checked again because the loop can also end by running out of retries.
        if (AutoDownloadService.hasProperNetwork()) {
            FLog.info("AutoDownloadService",
                    "onStartCommand -> proper network acquired: "
                            + NetworkMonitor.typeName(NetworkMonitor.getInstance().getNetworkType()));
            EventBus.register("evAppInitDone", service);
            App.getInstance().refreshState(true);
            service.scheduleUpdates();
        } else {
            FLog.info("AutoDownloadService", "onStartCommand -> No proper network: "
                            + NetworkMonitor.typeName(NetworkMonitor.getInstance().getNetworkType()));
            // The handler is bound to the main looper, so NotifyStopTask runs on the main thread.
            Handler h = new Handler(Looper.getMainLooper());
            service.stopForeground(true);
            h.post(new NotifyStopTask(this));
        }
    }
}
