/*
 * Lazily created singleton that queues PushTasks and starts channel requests. enqueue pushes onto
 * the pending deque and schedules a FlushTask at most once per 2000 ms of app time; FlushTask then
 * drains the deque and dispatches the tasks that can run. The "evAppInitDone" event schedules a
 * flush too. handlePushIntent turns the trackId of an incoming push intent into a PushConfirmTask,
 * once per trackId for the life of this instance. enqueue and drainPending both lock on the
 * instance to swap or change pending.
 */
package com.obnomex.p4p.c;

import android.content.Intent;
import android.os.Bundle;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.base.App;
import com.obnomex.util.gui.PictureCallbacks;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

public final class PushManager implements EventListener {
    private static PushManager instance;
    protected ScheduledExecutorService executor;
    protected Deque<PushTask> pending;
    /**
     * Starts at 0, so the first enqueue schedules a flush whenever the app clock reads more than
     * 2000.
     */
    protected long lastFlushTime=0;
    /**
     * Held only in memory, so the same trackId can be confirmed again after the instance is
     * recreated.
     */
    protected HashSet<String> handledTrackIds;
    protected ChannelRequest activeRequest;
    
    protected PushManager() {
        this.handledTrackIds=new HashSet();
        this.activeRequest=null;
        this.executor=App.getScheduledExecutor();
        this.pending=new ArrayDeque<>();
        EventBus.register("evAppInitDone",this);
    }

    public static PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /**
     * With b true, an empty deque replaces the current one and the caller owns the old one; with b
     * false, the live deque is returned.
     */
    synchronized Deque<PushTask> drainPending(final boolean b) {
        final Deque<PushTask> pending=this.pending;
        if (b) {
            this.pending=new ArrayDeque<>();
        }
        return pending;
    }

    /**
     * Returns null on any failure, for example when there is no app state or account; callers test
     * for an empty value.
     */
    public static String getBaseUrl() {
        try {
            return App.getInstance().getAppState().getAccount().getPushServerUrl();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Replaces any earlier activeRequest; if starting the fetch throws, the callback still
     * receives a result through notifyFailure.
     */
    public final void requestChannels(final ChannelCallback channelCallback, final PictureCallbacks pictureCallbacks) {
        this.activeRequest=new ChannelRequest(channelCallback,pictureCallbacks);
        try {
            this.activeRequest.startFetch();
            pictureCallbacks.onRecycle();
        } catch (Throwable t) {
            this.activeRequest.notifyFailure();
            this.activeRequest=null;
        }
    }

    protected final synchronized void enqueue(final PushTask pushTask) {
        // push adds at the head and FlushTask polls from the head, so the newest tasks are
        // dispatched first.
        this.pending.push(pushTask);
        // With lastFlushTime 4000 and a clock of 5000, the difference 1000 is not above 2000, so
        // no flush is scheduled; that task waits for a later enqueue past 6000 or for
        // evAppInitDone.
        if (App.getInstance().getCurrentTimeMillis() - this.lastFlushTime > 2000L) {
            this.lastFlushTime=App.getInstance().getCurrentTimeMillis();
            this.executor.execute(new FlushTask(this));
        }
    }

    /**
     * Returns true whenever the "acction" extra parses as JSON, even without a new trackId;
     * returns false when the intent, extras or key is missing or parsing fails.
     */
    public final boolean handlePushIntent(final Intent intent) {
        if (intent == null) {
            return false;
        }
        try {
            final Bundle extras=intent.getExtras();
            if (extras == null) {
                return false;
            }
            final String string=extras.getString("acction");
            if (string == null) {
                return false;
            }
            final String optString=new JSONObject(string).optString("trackId",null);
            if (optString != null && !this.handledTrackIds.contains(optString)) {
                this.handledTrackIds.add(optString);
                this.enqueue(new PushConfirmTask(optString));
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public final boolean onEvent(final String s, final Object o) {
        if (s.equals("evAppInitDone")) {
            executor.execute(new FlushTask(this));
            return true;
        }
        return false;
    }
}
