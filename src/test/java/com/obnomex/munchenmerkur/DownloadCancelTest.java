/*
 * Tests the kiosk's download of issue 5001 under Robolectric. The backend serves a copied data
 * folder in which one file of the issue is replaced by 24 MiB of random bytes, so the progress can
 * be watched part way. The test taps the first kiosk item to start the download and taps again to
 * cancel it. It then restarts the download and stops the backend under it, and finally taps once
 * more with no backend running. Download state comes from App.createDownload for the issue, and
 * state 0 is what both a cancelled and a failed download read as here.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.base.App;
import com.obnomex.p4p.account.PdfDocument;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.EpaperBackend;
import de.wr.epaper.android.R;

/**
 * A running download in the kiosk: its progress shows on the issue, a tap cancels it; the
 * stand-in stopping in mid-download, and then not running, end in the app's message. Issue 5001
 * is bought and, in a copy of the stand-in's data, big enough to be seen running.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE")
public class DownloadCancelTest {

    @ClassRule
    public static final TemporaryFolder TEMP = new TemporaryFolder();

    private static EpaperBackend backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        // The copy lives in the class's temporary folder, so the large file written below leaves
        // the shared data as it is.
        File data = StandInData.copy(TEMP);
        // 24 << 20 is 24 × 1,048,576 = 25,165,824 bytes; the fixed seed gives the same bytes on
        // every run.
        byte[] big = new byte[24 << 20];
        new Random(5001).nextBytes(big);
        Files.write(new File(data, "issues/5001/zip/pages.bin").toPath(), big);
        backend = AppStart.startBackend(data);
        backend.grantPurchase(AppStart.ISSUE_5001);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * Idling the main looper advances the time that the instrumented download code sees, which
     * lets the waits below pass in test time.
     */
    @Test
    @Config(instrumentedPackages = "com.obnomex.util.download") // its clock is Robolectric's
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRunningDownloadIsCancelledAndAFailedOneEndsInTheAppsMessage() throws Exception {
        MainActivity activity = AppStart.launch();
        // The first document of the current region is taken to be the issue shown by the first
        // kiosk row.
        PdfDocument issue = MMApp.getInstance2().getCurrentRegion().getDocuments().get(0);
        View item = kioskItem(activity);
        ProgressBar progress = item.findViewById(R.id.itemHomeMainDownloadProgressBar);
        TextView percent = item.findViewById(R.id.itemHomeMainDownloadProgressText);

        AppStart.tap(activity, item);
        assertTrue("progress shown", running(progress));
        // The text shows progress out of 1000 as a percentage; with integer division 437 gives 437
        // * 100 / 1000 = 43%.
        assertEquals(progress.getProgress() * 100 / 1000 + "%", percent.getText().toString());
        AppStart.tap(activity, item); // cancels
        // Waits until the state is back to 0 and the bar is hidden.
        assertTrue("cancelled", AppStart.idleUntil(() -> App.getInstance().createDownload(issue).getState() == 0 && !progress.isShown(), 10));
        // A condition that is never true lets the clock run for the whole wait; the state must
        // still be 0 afterwards.
        AppStart.idleUntil(() -> false, 1);
        assertEquals(0, App.getInstance().createDownload(issue).getState());
        // Cancelling must neither start the reader nor show a dialog.
        assertNull("no reader", shadowOf(activity).getNextStartedActivity());
        assertNull("no message", AppStart.dialog());

        // again, and the stand-in stops in mid-download: the app tries to reconnect for two minutes
        AppStart.tap(activity, item);
        assertTrue("running again", running(progress));
        // With the backend gone mid-download, each check below advances the looper 10 s, so the
        // app's reconnect time passes in a handful of checks.
        backend.stop();
        assertTrue("the app's message", AppStart.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return AppStart.dialog() != null;
        }, 30));
        assertEquals(activity.getString(R.string.networkErrorTryAgain), message());
        assertFalse(progress.isShown());
        AppStart.dialog().dismiss();

        // with the stand-in not running
        AppStart.tap(activity, item);
        assertTrue("the app's message", AppStart.idleUntil(() -> AppStart.dialog() != null, 30));
        assertEquals(activity.getString(R.string.networkErrorTryAgain), message());
        // A start that fails at once leaves the download in state 0, as the cancel did.
        assertEquals(0, App.getInstance().createDownload(issue).getState());
        AppStarter.savePng(activity, new File("target/download-failed.png"));
    }

    /** Waits until the download shows its progress, short of the whole (Robolectric's clock moving on). */
    private static boolean running(ProgressBar progress) {
        // Advances the clock 100 ms per check; progress must be above 0 and below 900 of 1000, so
        // a download that has not started or has nearly finished does not count.
        return AppStart.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return progress.isShown() && progress.getProgress() > 0 && progress.getProgress() < 900;
        }, 30);
    }

    private static String message() {
        return ((TextView) AppStart.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static View kioskItem(MainActivity activity) {
        // Only a laid-out first child of the kiosk list can be returned.
        return ((RecyclerView) activity.findViewById(R.id.homeFragmentMainIssuesRecyclerView)).getChildAt(0);
    }
}
