/*
 * Checks EventBus's listener lifetime and delivery thread under Robolectric. A listener that
 * returns false is dropped after its first event. One that throws stays and does not keep the
 * others from getting each event. A post from another thread is queued to the main looper and is
 * only delivered when that looper runs.
 */
package com.obnomex.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The dispatch the startup and the downloads report through: who stays registered, and on which
 * thread events arrive. Event names are this test's own, as the bus is process-wide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventBusTest {

    @Test
    public void aListenerStaysRegisteredUntilItReturnsFalse() {
        List<Object> once = new ArrayList<>();
        List<Object> always = new ArrayList<>();
        List<Object> failing = new ArrayList<>();
        EventBus.register("evTestKeep", (event, data) -> {
            once.add(data);
            return false;
        });
        EventBus.register("evTestKeep", (event, data) -> {
            failing.add(data);
            throw new IllegalStateException("listener fault");
        });
        // List.add returns true, so this listener always asks to stay registered.
        EventBus.register("evTestKeep", (event, data) -> always.add(data));

        EventBus.post("evTestKeep", "first");
        EventBus.post("evTestKeep", "second");

        assertEquals(Arrays.asList("first"), once);
        // a listener that throws neither stops the others nor drops out
        assertEquals(Arrays.asList("first", "second"), failing);
        assertEquals(Arrays.asList("first", "second"), always);
    }

    @Test
    public void aPostFromABackgroundThreadReachesListenersOnTheMainThread() throws InterruptedException {
        List<Thread> deliveredOn = new ArrayList<>();
        // add returns true here as well, so this listener stays for both checks.
        EventBus.register("evTestThread", (event, data) -> deliveredOn.add(Thread.currentThread()));

        Thread worker = new Thread(() -> EventBus.post("evTestThread", "done"));
        worker.start();
        worker.join();
        // join has waited for the post to return, so an empty list shows that post did not call
        // the listener on the worker thread.
        assertTrue("not delivered on the posting thread", deliveredOn.isEmpty());

        // Runs the tasks queued on Robolectric's main looper, which include the delivery the post
        // scheduled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Looper.getMainLooper().getThread()), deliveredOn);
    }
}
