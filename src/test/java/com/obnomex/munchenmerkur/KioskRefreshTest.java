/*
 * Checks the kiosk list in two phases of one test, always on the same activity, which is paused,
 * stopped and resumed but never recreated. First a third issue is added to the backend's data by
 * cloning issue 5002's folder and rewriting its id and dates in issue.json, and the next return to
 * the app must list it. Then the backend is stopped, and the same kind of return must fall back to
 * the cached app state with the list unchanged.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.obnomex.base.App;
import com.obnomex.base.AppState;

import backend.EpaperBackend;
import de.wr.epaper.android.R;

/**
 * The kiosk refreshes its lists (RefreshableAdapter) when the app comes back and has synced
 * (HomeFragment's resume and evAppInitDone): an issue the stand-in got meanwhile shows. With the
 * stand-in down the sync fails and the app shows the state it cached at its last sync (ContentCache).
 * The stand-in runs on a copy of its data, which the test changes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE")
public class KioskRefreshTest {

    /**
     * Lives for the whole class so the static setup can write into it.
     */
    @ClassRule
    public static final TemporaryFolder TEMP = new TemporaryFolder();

    private static File data;
    private static EpaperBackend backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        data = StandInData.copy(TEMP);
        backend = AppStart.startBackend(data);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void anIssueAddedWhileTheAppRunsShowsWhenItComesBackAndStaysWithTheStandInDown() throws IOException {
        ActivityController<MainActivity> controller = AppStart.launchController();
        MainActivity activity = controller.get();
        // The expected entries are the kiosk's German date labels in list order, from the
        // qualifiers' de-rDE locale.
        assertEquals(List.of("Montag, 2.Juni 2025", "Dienstag, 3.Juni 2025"), AppStart.kioskDates(activity));

        // the publisher adds issue 5003 of 4 June
        File issue = new File(data, "issues/5003");
        // Cloning an existing issue gives the new one a full set of files, so only issue.json
        // needs editing.
        StandInData.copyTree(new File(data, "issues/5002").toPath(), issue.toPath());
        File json = new File(issue, "issue.json");
        // The three replacements change the id and the date in both of its written forms, so the
        // new issue matches 5002 in neither its id, its date nor the underscored form that product
        // ids use.
        Files.writeString(json.toPath(), Files.readString(json.toPath()).replace("5002", "5003")
                .replace("2025-06-03", "2025-06-04").replace("2025_06_03", "2025_06_04"));
        SettingsJobsTest.leaveAndComeBack(controller);
        List<String> issues = List.of("Montag, 2.Juni 2025", "Dienstag, 3.Juni 2025", "Mittwoch, 4.Juni 2025");
        assertEquals(issues, AppStart.kioskDates(activity));

        // the stand-in is down when the app comes back: the sync fails
        backend.stop();
        // Pausing and stopping without destroying keeps the same activity instance, so the
        // kioskDates check afterwards reads the same views.
        controller.pause().stop();
        // Waits until the app has dropped its state, so the following resume has to sync again
        // instead of reusing a valid state.
        assertTrue("state dropped after the stop delay", AppStart.idleUntil(() -> !App.getInstance().getAppState().isValid(), 15));
        controller.restart().resume();
        // the app falls back to the state it cached at the last sync: the kiosk shows its issues, no splash, no error
        assertTrue("cached state", AppStart.idleUntil(() -> App.getInstance().getAppState().getStatusCode() == AppState.STATUS_CACHE, 30));
        // The condition is never true, so this only idles for the full limit of 1, which gives the
        // list time to rebind after the cached state arrives.
        AppStart.idleUntil(() -> false, 1);
        assertEquals(issues, AppStart.kioskDates(activity));
        assertFalse(activity.findViewById(R.id.mainSplash).isShown());
        assertNull(AppStart.dialog());
    }
}
