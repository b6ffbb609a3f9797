/*
 * Android Service that hands bound clients a BookmarkServiceImpl binder; onStartCommand returns 1
 * (START_STICKY), so the system restarts it after killing it.
 */
package com.obnomex.p4p.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CloudBookmarksService extends Service {
    private final BookmarkServiceStub binder;

    public CloudBookmarksService() {
        this.binder=new BookmarkServiceImpl(this);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return this.binder;
    }

    @Override
    public int onStartCommand(final Intent intent,final int n,final int n2) {
        return 1;
    }
}
