/*
 * Passes messages between the app's processes. In the tracking process (options.tracking), it
 * registers itself for an action built from the package name. There, dispatched and received
 * messages go straight to the listeners. In other processes, dispatch packs action and data into
 * an intent limited to the app's package and broadcasts it, for the tracking process to receive.
 * Listeners are asked in the order added, and the first that returns true stops the rest.
 */
package com.obnomex.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

final class MultiProcessReceiver extends BroadcastReceiver {
    protected Analytics analytics;
    protected IntentFilter intentFilter;
    protected String intentAction;

    protected List<MultiProcessListener> listeners = new ArrayList<MultiProcessListener>();

    MultiProcessReceiver(Analytics analytics) {
        this.analytics = analytics;

        // Construct a unique intent action for the package
        intentAction = this.analytics.options.application.getPackageName() + ".analytics.MultiProcessComm";

        // Register for intents if we're the tracking process
        if (this.analytics.options.tracking) {
            intentFilter = new IntentFilter(intentAction);
            // On API 33 and later, the receiver is registered as not exported, so broadcasts from
            // other apps are not delivered to it.
            if (Build.VERSION.SDK_INT >= 33) {
                this.analytics.options.application.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                this.analytics.options.application.registerReceiver(this, intentFilter);
            }
        }
    }

    public final void addListener(MultiProcessListener listener) {
        listeners.add(listener);
    }

    /**
     * In the tracking process, this runs synchronously on the caller's thread, with no broadcast.
     */
    public final void dispatch(String action, String data) {
        // If we're a tracking process, act as we were receiving our own intent
        if (analytics.options.tracking) {
            for (int i = 0; i < listeners.size(); ++i) {
                if (listeners.get(i).handleMessage(action, data)) break;
            }
        } else {
            // Setting the package keeps the broadcast inside this app.
            Intent intent = new Intent(intentAction);
            intent.setPackage(analytics.options.application.getPackageName());
            intent.putExtra("MultiProcessComm.Action", action);
            intent.putExtra("MultiProcessComm.Param", data);

            analytics.options.application.sendBroadcast(intent);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(intentAction)) {
            // Missing extras come back as null and are passed to listeners unchanged.
            String action = intent.getStringExtra("MultiProcessComm.Action");
            String data = intent.getStringExtra("MultiProcessComm.Param");

            for (int i = 0; i < listeners.size(); ++i) {
                if (listeners.get(i).handleMessage(action, data)) break;
            }
        }
    }
}
