/*
 * Drives one MainActivity through a whole update cycle against a backend that serves a private
 * copy of its data. The purchase of issue 5001 is granted before launch, so the first tap
 * downloads the issue. The test then overwrites the issue's PDF in the backend's data and moves
 * its date forward, and a return to the app triggers the sync that should flag it. kioskItem looks
 * up the first row again on every use, so each check reads whatever view the RecyclerView
 * currently binds to position 0.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.base.App;
import com.obnomex.p4p.account.PdfDocument;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.EpaperBackend;
import de.wr.epaper.android.R;

/**
 * An issue the stand-in changes after it was downloaded (a new PDF, so a later modification
 * date): after the next sync the kiosk marks it, a tap offers the new version
 * (P4PActivity.showIssueUpdatePopup), and choosing it downloads the new one and opens it. The
 * stand-in runs on a copy of its data, which the test changes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE")
public class IssueUpdateTest {

    @ClassRule
    public static final TemporaryFolder TEMP = new TemporaryFolder();

    private static File data;
    private static EpaperBackend backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        // The test later edits this copy, and keeping its root in data lets the test reach the
        // backend's files by path.
        data = StandInData.copy(TEMP);
        backend = AppStart.startBackend(data);
        // Granted before any launch, so the first tap in the test leads to a download and the
        // reader rather than to a purchase offer.
        backend.grantPurchase(AppStart.ISSUE_5001);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aChangedIssueOffersItsNewVersionWhichIsDownloadedAndOpened() throws Exception {
        ActivityController<MainActivity> controller = AppStart.launchController();
        MainActivity activity = controller.get();
        AppStart.tap(activity, kioskItem(activity));
        assertNotNull("downloaded, the reader asked for", startedReaderIntent(activity));
        assertFalse("not changed", updateMark(activity).isShown());

        // the publisher replaces the issue's PDF
        File pdf = new File(data, "issues/5001/zip/5001.pdf");
        byte[] newPdf = Files.readAllBytes(new File(data, "issues/5002/zip/5002.pdf").toPath());
        Files.write(pdf.toPath(), newPdf);
        // Moving the date a minute into the future keeps it later than the download's time even if
        // copy, write and sync fall within the same clock tick; setLastModified returns false if
        // the file system refuses.
        assertTrue(pdf.setLastModified(System.currentTimeMillis() + 60_000));
        SettingsJobsTest.leaveAndComeBack(controller); // the next sync
        assertTrue("marked as changed", updateMark(activity).isShown());

        AppStart.tap(activity, kioskItem(activity));
        // AppStart.dialog() gives the current dialog, and the cast fails if the tap produced a
        // different kind.
        AlertDialog offer = (AlertDialog) AppStart.dialog();
        assertEquals(activity.getString(R.string.issueUpdateTitle), shadowOf(offer).getTitle().toString());
        assertArrayEquals(activity.getResources().getStringArray(R.array.issueUpdateOptions), shadowOf(offer).getItems());
        shadowOf(offer).clickOnItem(0); // Neue Fassung laden

        // Only peeked here, so that startNextActivity can take the intent off the queue next; the
        // limit passed is 30.
        assertTrue("reader asked for", AppStart.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 30));
        PdfActivity reader = (PdfActivity) AppStart.startNextActivity(activity);
        PdfDocument issue = MMApp.getInstance2().getCurrentRegion().getDocuments().get(0);
        // Compares the file in the issue's download directory with the replacement bytes, showing
        // that the new version was fetched under the same name into the same directory.
        assertArrayEquals(newPdf, Files.readAllBytes(new File(App.getInstance().createDownload(issue).getDir(), "5001.pdf").toPath()));
        assertFalse("up to date", App.getInstance().getArchStore().changedIssue(issue).hasChanged());
        // The result is not asserted: the screenshot is taken either way once the condition holds
        // or the limit of 5 runs out.
        AppStart.idleUntil(() -> AppStarter.screen(reader) == null, 5); // page 1 drawn (tiles render while drawn)
        AppStarter.savePng(reader, new File("target/issue-update.png"));
    }

    /**
     * Waits for a started activity and then takes its intent off the queue, so a later peek on the
     * same activity does not see it again; returns null if nothing started within the limit.
     */
    private static Intent startedReaderIntent(MainActivity activity) {
        AppStart.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 30);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * getChildAt returns only attached views, so this is null until the list has laid out its
     * first row.
     */
    private static View kioskItem(MainActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.homeFragmentMainIssuesRecyclerView)).getChildAt(0);
    }

    private static View updateMark(MainActivity activity) {
        return kioskItem(activity).findViewById(R.id.itemHomeMainUpdateMark);
    }
}
