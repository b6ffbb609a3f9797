/*
 * Binder callback that hands the connected service to its BookmarkServiceClient and posts
 * evBookmarksUpdated so listeners can re-read bookmarks. On disconnect it nulls the client's
 * service, so client calls fall back to their defaults.
 */
package com.obnomex.p4p.cloud;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.obnomex.events.EventBus;

final class BookmarkServiceConnection implements ServiceConnection {

    final BookmarkServiceClient client;

    BookmarkServiceConnection(BookmarkServiceClient client) {
        this.client = client;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        client.service = BookmarkServiceStub.asInterface(service);

        EventBus.post("evBookmarksUpdated", this.client);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        client.service = null;
    }
}
