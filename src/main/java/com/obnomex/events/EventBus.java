/*
 * Keeps a map from event name to a copy-on-write list of listeners, guarded by locking the map
 * itself. post checks the calling thread. On the main looper it calls deliver directly. Otherwise
 * it wraps the event in a Delivery and queues it on a main-thread Handler that is created lazily.
 * Listeners therefore always run on the main thread, and posts from other threads arrive later, in
 * the order they were posted.
 */
package com.obnomex.events;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide event dispatch by event name. Listeners are held until their onEvent returns
 * false. Events are delivered on the main thread: at once when posted there, otherwise through the
 * main looper.
 */
public final class EventBus {
    private static final HashMap<String, CopyOnWriteArrayList<EventListener>> listeners =
            new HashMap<String, CopyOnWriteArrayList<EventListener>>();
    private static Handler mainHandler;

    private EventBus() {
    }

    public static void register(final String event, final EventListener listener) {
        if (event == null || listener == null) return;
        synchronized (listeners) {
            CopyOnWriteArrayList<EventListener> list = listeners.get(event);
            if (list == null) {
                list = new CopyOnWriteArrayList<EventListener>();
                listeners.put(event, list);
            }
            // addIfAbsent makes a repeated registration of the same listener a no-op, so each
            // listener is called once per event.
            list.addIfAbsent(listener);
        }
    }

    public static void addListener(final String event, final EventListener listener) {
        register(event, listener);
    }

    public static void post(final String event, final Object data) {
        if (event == null) return;
        // A thread without a looper has myLooper null, so it takes the queued path.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event, data);
        } else {
            getMainHandler().post(new Delivery(event, data));
        }
    }

    /**
     * Several values are delivered together as one Object[] in the given order.
     */
    public static void post(final String event, final Object... data) {
        // The cast selects the single-Object overload, so the array goes out as one value and this
        // method does not call itself again; post(e, a, b) delivers new Object[]{a, b}.
        post(event, (Object) data);
    }

    public static void postBroadcast(final String event, final String data) {
        post(event, (Object) data);
    }

    static void deliver(final String event, final Object data) {
        final List<EventListener> list;
        synchronized (listeners) {
            list = listeners.get(event);
        }
        if (list == null) return;

        // the list is copy-on-write, so listeners may register or drop out while it is walked
        for (EventListener listener : list) {
            // keep starts as true, so a listener that throws is logged but stays registered.
            boolean keep = true;
            try {
                keep = listener.onEvent(event, data);
            } catch (Throwable error) {
                Log.e("EventBus", "listener failed on " + event, error);
            }
            if (!keep) list.remove(listener);
        }
    }

    private static synchronized Handler getMainHandler() {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }

    private static final class Delivery implements Runnable {
        private final String event;
        private final Object data;

        Delivery(final String event, final Object data) {
            this.event = event;
            this.data = data;
        }

        @Override
        public void run() {
            deliver(event, data);
        }
    }
}
