/*
 * Loads saved entries and the file index from disk, then queues a merge; if anything fails, it
 * posts the error and queues a full server refresh instead.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EventBus;

final class InitTask implements Runnable {
    final CloudStore manager;

    InitTask(CloudStore manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        try {
            manager.readKvFile();
            manager.readFileIndex();
            manager.sync();
        } catch (Throwable e) {
            CloudErrorEvent.postException(manager, e);
            manager.refreshFromServer();
        }

        // Set in both cases, before the queued sync has run.
        manager.initialized = true;
        EventBus.post("evCloudManagerInitialized", manager);
        manager.initTask = null;
    }
}
