/*
 * Checks the app's event tracking from start to end. After issue 5001 is bought and opened, the
 * collector must receive open_issue with the issue id and the stable device id. The backend is
 * then stopped and the reader and the main activity go to the background. The test waits long
 * enough for the session to end while nothing can be sent. When the backend restarts on the same
 * port and the app resumes, the queued events must arrive in order. names turns the collector's
 * events into their c field for these checks.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.obnomex.base.DeviceSettings;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import backend.EpaperBackend;

/**
 * The app's own tracker (Analytics), from the start against the backend stand-in: its config
 * comes from the configUrl below the app's server setting, and the stand-in's collector keeps the
 * events it receives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE")
public class TrackerTest {

    private static EpaperBackend backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        backend = AppStart.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void openingAnIssueIsCollectedAndWhatIsTrackedWhileTheStandInIsDownOnTheNextStart() throws Exception {
        // The purchase is granted before launch, so the first issue opens in the reader and not on
        // the buy screen.
        backend.grantPurchase(AppStart.ISSUE_5001); // as -Dstart.read=true: issue 5001 bought, tapped, read
        ActivityController<MainActivity> app = AppStart.launchController();
        PdfActivity reader = AppStart.openFirstIssue(app.get());
        assertTrue("open_issue collected", AppStart.idleUntil(() -> names(backend).contains("open_issue"), 30));
        // Both lists are in arrival order, so the index in names is the index in trackedEvents.
        JsonObject open = backend.trackedEvents().get(names(backend).indexOf("open_issue"));
        assertEquals("the issue id", "5001", open.get("p2").getAsString());
        assertEquals(DeviceSettings.getInstance().getStableDeviceId(), open.get("udid").getAsString());

        // the stand-in goes down, the reader leaves the app: 10 s later its session ends, unsent
        int port = backend.port();
        backend.stop();
        // The reader is paused and stopped by hand because the controller did not start it; the
        // controller then moves MainActivity to the background.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(reader);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(reader);
        app.pause().stop();
        // A condition that never holds runs the looper for the whole 13, longer than the 10 s
        // until the session ends.
        AppStart.idleUntil(() -> false, 13);

        // the stand-in is back at its address; the next start of the app sends what stayed queued
        backend = EpaperBackend.start(AppStart.BACKEND_DATA, port);
        app.restart().resume();
        // Exactly these two, in this order: the queued session_end comes before the new session's
        // start, and nothing else is sent.
        assertTrue(names(backend).toString(), AppStart.idleUntil(() -> names(backend).equals(List.of("session_end", "session_start")), 20));
    }

    /** The names of the events the stand-in's collector kept, in order. */
    private static List<String> names(EpaperBackend backend) {
        // Reads field c of each event; an event without it makes getAsString throw
        // NullPointerException.
        return backend.trackedEvents().stream().map(e -> e.get("c").getAsString()).collect(Collectors.toList());
    }
}
