package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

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

import backend.EpaperBackend;
import de.wr.epaper.android.R;

/**
 * The kiosk refreshes its lists (RefreshableAdapter) when the app comes back and has synced
 * (HomeFragment's resume and evAppInitDone): an issue the stand-in got meanwhile shows. With the
 * stand-in down the sync fails: the lists keep their issues and the app shows its message, whose
 * OK ends the app. The stand-in runs on a copy of its data, which the test changes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE")
public class KioskRefreshTest {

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
        assertEquals(List.of("Montag, 2.Juni 2025", "Dienstag, 3.Juni 2025"), AppStart.kioskDates(activity));

        // the publisher adds issue 5003 of 4 June
        File issue = new File(data, "issues/5003");
        copy(new File(data, "issues/5002"), issue);
        File json = new File(issue, "issue.json");
        Files.writeString(json.toPath(), Files.readString(json.toPath()).replace("5002", "5003")
                .replace("2025-06-03", "2025-06-04").replace("2025_06_03", "2025_06_04"));
        SettingsJobsTest.leaveAndComeBack(controller);
        List<String> issues = List.of("Montag, 2.Juni 2025", "Dienstag, 3.Juni 2025", "Mittwoch, 4.Juni 2025");
        assertEquals(issues, AppStart.kioskDates(activity));

        // the stand-in is down when the app comes back: the sync fails
        backend.stop();
        controller.pause().stop();
        assertTrue("state dropped after the stop delay", AppStart.idleUntil(() -> !App.getInstance().getAppState().isValid(), 15));
        controller.restart().resume();
        assertTrue("message", AppStart.idleUntil(() -> AppStart.dialog() != null, 30));
        assertEquals(activity.getString(R.string.update_check_error),
                ((TextView) AppStart.dialog().findViewById(android.R.id.message)).getText().toString());
        // the lists keep their issues (behind the splash the sync shows, which only a synced state hides)
        assertEquals(issues, AppStart.kioskDates(activity));
        ((AlertDialog) AppStart.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // OK ends the app
        AppStart.idleUntil(() -> false, 1);
        assertTrue(activity.isFinishing());
    }

    private static void copy(File from, File to) throws IOException {
        to.mkdirs();
        for (File f : from.listFiles()) {
            if (f.isDirectory()) {
                copy(f, new File(to, f.getName()));
            } else {
                Files.copy(f.toPath(), new File(to, f.getName()).toPath());
            }
        }
    }
}
