/*
 * Writes the queue's current events to queueFile through the XOR-masking stream. The format is an
 * int count, then one modified-UTF JSON string per event, which is what EventQueue.load expects.
 * Each run is queued on the executor behind the adds and removals submitted before it.
 */
package com.obnomex.analytics;

import java.io.DataOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;

final class SaveQueueTask implements Runnable {
    final EventQueue queue;

    SaveQueueTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public final void run() {
        OutputStream out = null;

        try {
            out = queue.analytics.openEncryptedOutput(queue.analytics.options.queueFile);

            DataOutputStream d = new DataOutputStream(out);
            d.writeInt(queue.events.size());

            for (JSONObject ob : queue.events) {
                d.writeUTF(ob.toString());
            }
        } catch (Throwable e) {
            queue.analytics.logError("saveQueue.run", e);
        } finally {
            try {
                // Closing pushes buffered bytes to the file; out is null when opening failed.
                out.close();
            } catch (Throwable t1) {

            }
        }
    }
}
