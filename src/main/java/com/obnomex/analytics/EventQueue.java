/*
 * Keeps pending events in memory and mirrors them to queueFile. The constructor, enqueue and the
 * saves all submit tasks to the single-thread executor. They therefore run in submission order,
 * and events is assigned by the load before any queued add touches it. getBatch hands out up to
 * max of the oldest events as one array. confirmBatch removes exactly those events after a
 * successful send, and in every case releases the batch.
 */
package com.obnomex.analytics;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class EventQueue {
    protected Analytics analytics;
    protected List<JSONObject> events;
    protected JSONArray batch;
    protected int inFlight;

    EventQueue(Analytics analytics) {
        this.analytics = analytics;

        LoadQueueTask t = new LoadQueueTask(this);
        analytics.executor.execute(t);
    }

    private void scheduleSave() {
        SaveQueueTask t = new SaveQueueTask(this);
        analytics.executor.execute(t);
    }

    final List<JSONObject> load() {
        InputStream in = null;

        try {
            in = analytics.openDecryptedInput(analytics.options.queueFile);
            DataInputStream d = new DataInputStream(in);
            // The format is an int count followed by that many modified-UTF JSON strings, as
            // SaveQueueTask writes it.
            int items = d.readInt();

            List<JSONObject> list = new LinkedList<JSONObject>();

            for (int i = 0; i < items; ++i) {
                String str = d.readUTF();
                JSONObject ob = new JSONObject(str);
                list.add(ob);
            }

            return list;
        } catch (Throwable e) {
            analytics.logError("loadQueue", e);
        } finally {
            try {
                // in stays null when opening fails; the resulting exception is swallowed here.
                in.close();
            } catch (Throwable t1) {
            }
        }

        // Any failure, including a missing file or a bad entry partway through, yields an empty
        // queue and discards the entries already read.
        return new LinkedList<JSONObject>();
    }


    public final JSONArray getBatch(int max) {
        // While a batch is outstanding, the same array is returned whatever max is passed, until
        // confirmBatch clears it.
        if (batch != null) return batch;

        batch = new JSONArray();
        inFlight = Math.min(max, events.size());

        Iterator<JSONObject> iter = events.iterator();
        int i = 0;

        while (iter.hasNext() && i < inFlight) {
            batch.put(iter.next());
            ++i;
        }

        // For example, max 10 with 4 queued events gives a batch of 4 and inFlight 4.
        inFlight = i;
        return batch;
    }

    public final void enqueue(JSONObject ob) {
        EnqueueEventTask task = new EnqueueEventTask(this, ob);
        analytics.executor.execute(task);

        scheduleSave();
    }

    public final void confirmBatch(boolean success) {
        // Without an outstanding batch there is nothing to confirm or release.
        if (batch == null) return;

        if (success) {
            Iterator<JSONObject> iter = events.iterator();
            int i = 0;

            // Removal works from the head because the batch was copied from the head. This section
            // and getBatch run inside one sendEventsNow call on the executor thread, so no queued
            // add can interleave between them.
            while (iter.hasNext() && i < inFlight) {
                iter.next();
                iter.remove();
                ++i;
            }

            scheduleSave();
        }

        batch = null;
        inFlight = 0;
    }
}
