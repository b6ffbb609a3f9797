/*
 * Thread that, once started, passes its stored vector to App.processDownloadList off the caller's
 * thread.
 */
package com.obnomex.base;

import java.util.Vector;

final class VectorDispatchThread extends Thread
{

    final App app;
    final Vector items;

    VectorDispatchThread(App app, Vector items)
    {
        this.app = app;
        this.items = items;
    }

    @Override
    public final void run()
    {
        app.processDownloadList(items);
    }
}
