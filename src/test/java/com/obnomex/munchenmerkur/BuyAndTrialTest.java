/*
 * Covers the buy screen and the trial against a backend running on its own edited copy of the
 * data, so the grants and date changes here stay out of the shared data. BeforeClass copies the
 * data and its keystore into a fresh temp directory under target, moves issue 5002's date to today
 * in Europe/Berlin, and starts EpaperBackend on that copy. Both tests open MainActivity through an
 * ActivityController so that leaveAndComeBack can drive pause, stop, restart and resume. accepts
 * asks the IssueManager whether an issue is open.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.base.App;
import com.obnomex.p4p.account.PdfDocument;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.EpaperBackend;
import de.wr.epaper.android.R;

/**
 * The buy screen and the trial, from the start against the backend stand-in. Google Play's billing
 * service is not here (its action is a hidden string, left unset), so the store knows no product;
 * the stand-in grants a trial only after grantTrial. A trial runs from the day the server grants
 * it: in a copy of the stand-in's data, issue 5002 of the Kurier appears today (the app's day,
 * Europe/Berlin), 5001 stays on 2 June 2025. The app asks for the trial when MainActivity resumes
 * with the state loaded, so the reader leaves the app once and comes back. The two tests differ in
 * graphics mode: each runs in a sandbox of its own, with a fresh app and stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE")
public class BuyAndTrialTest {

    static final File PICTURE = new File("target/buy.png");

    private static EpaperBackend backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        Path from = AppStart.BACKEND_DATA.toPath();
        // A fresh temp directory on every run, so each run edits its own copy; the data goes into
        // its data subfolder.
        Path data = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "trial-data").resolve("data");
        StandInData.copyTree(from, data);
        // The keystore sits beside the data folder in the source, so it is copied as the data's
        // sibling to keep the same layout.
        Files.copy(from.resolveSibling("backend-keystore.p12"), data.resolveSibling("backend-keystore.p12"));
        Path issue = data.resolve("issues/5002/issue.json");
        String today = LocalDate.now(ZoneId.of("Europe/Berlin")).toString();
        // Only 5002's issue.json is rewritten, replacing its date with today's. Because a trial
        // counts from the day it is granted, this issue falls inside the trial and 5001 does not.
        Files.write(issue, new String(Files.readAllBytes(issue), "UTF-8").replace("2025-06-03", today).getBytes("UTF-8"));
        backend = AppStart.startBackend(data.toFile());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * The trial is refused and asked for only once; a tap on a locked issue opens the buy screen,
     * which lists the issue's products, asks the store for them and, with no store answering,
     * keeps none: nothing can be bought and the issue stays locked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picture of the buy screen
    public void withoutTrialOrBillingTheBuyScreenOffersNothingAndTheIssuesStayLocked() throws IOException {
        ActivityController<MainActivity> controller = AppStart.launchController();
        MainActivity activity = controller.get();
        leaveAndComeBack(controller);
        // The app sets trialChecked once it has asked. Being true while 5002 stays locked shows
        // that the trial was refused.
        assertTrue("trial asked for", AppStart.idleUntil(() -> App.getAppPreferences().getBoolean("trialChecked", false), 20));
        assertFalse(App.getInstance().hasUsedProbeAbo());
        assertFalse(accepts(5002));

        backend.grantTrial(); // the app asks once only
        // Coming back a second time must not ask again, so the trial granted just now stays unused
        // and 5002 stays locked.
        leaveAndComeBack(controller);
        assertFalse(accepts(5002));

        RecyclerView issues = activity.findViewById(R.id.homeFragmentMainIssuesRecyclerView);
        issues.getChildAt(0).performClick(); // 5001
        assertTrue("buy screen", AppStart.idleUntil(() -> activity.getCurrentFragment() instanceof BuyReadFragment, 10));
        BuyReadFragment buy = (BuyReadFragment) activity.getCurrentFragment();
        assertEquals(5001, buy.issue.getId());
        // the issue's single product and, for the publication's latest issue, its subscriptions
        assertEquals(Arrays.asList("Einzelausgabe", "Abo für 1 Monat", "Abo für 1 Jahr"), labels(buy));

        // The options empty out once the store answers with no products. Waiting on this avoids
        // reading the list before the answer arrives.
        assertTrue("the store answered", AppStart.idleUntil(() -> buy.purchaseOptions.isEmpty(), 20));
        AppStart.frames(activity, 500);
        assertEquals(0, buy.purchaseOptionsContainer.getChildCount());
        // The blocking progress must be hidden as well, so the screen is not left waiting.
        assertEquals(View.GONE, buy.blockingProgress.getVisibility());
        String screen = AppStarter.screenText(activity);
        // The screen text must start with the back label, the title, the publication, and the
        // weekday and date in German, each on its own line.
        assertTrue(screen, screen.startsWith("Zurück\nAusgabe kaufen\nMusterstadt Kurier\nMontag,\n2.Juni\n2025\n"));
        assertNull(AppStart.dialog());
        AppStarter.savePng(activity, PICTURE);
        assertFalse(accepts(5001));
    }

    /**
     * A trial the server grants opens the issue of its first day, and the reader asks for it; the
     * issue from before the trial stays locked.
     */
    @Test
    public void aGrantedTrialOpensTheIssueOfItsDayButNotOlderOnes() throws ClassNotFoundException {
        // Granted before launch, so the first check after coming back already finds it.
        backend.grantTrial();
        ActivityController<MainActivity> controller = AppStart.launchController();
        MainActivity activity = controller.get();
        leaveAndComeBack(controller);
        // Waits on the issue being accepted rather than on the preference, because the grant only
        // takes effect once the state has synced.
        assertTrue("trial granted", AppStart.idleUntil(() -> accepts(5002), 20));
        assertTrue(App.getInstance().hasUsedProbeAbo());
        assertFalse(accepts(5001));

        RecyclerView issues = activity.findViewById(R.id.homeFragmentMainIssuesRecyclerView);
        issues.getChildAt(1).performClick(); // today's issue: downloaded, then the reader is asked for
        // The long limit covers the download that happens before the reader is started.
        assertTrue("reader asked for", AppStart.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 60));
        // getNextStartedActivity consumes the intent. The buy screen must not have opened instead.
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), reader.getComponent().getClassName());
        assertFalse(activity.getCurrentFragment() instanceof BuyReadFragment);
    }

    /**
     * The reader switches to another app and back: MainActivity pauses, stops and resumes, and
     * shows its splash until the state is synced again.
     */
    private static void leaveAndComeBack(ActivityController<MainActivity> controller) {
        controller.pause().stop();
        // Idles in the stopped state before coming back.
        AppStart.idleUntil(() -> false, 1);
        controller.restart().resume(); // restart includes onStart
        // The splash hides once the state is synced, so its visibility is the signal to go on.
        assertTrue("synced again", AppStart.idleUntil(() -> controller.get().splashView.getVisibility() != View.VISIBLE, 30));
    }

    private static boolean accepts(int issue) {
        // Looks the issue up by id in the current bundle, then lets the IssueManager decide
        // whether it may be read.
        PdfDocument document = App.getInstance().getAppState().getBundle().getDocumentById(issue);
        return App.getInstance().getIssueManager().accepts(document);
    }

    private static List<String> labels(BuyReadFragment buy) {
        List<String> labels = new ArrayList<>();
        // Collects the shown name of each purchase option row, in the fragment's list order.
        for (BuyItemHolder row : buy.purchaseOptions) {
            labels.add(((TextView) row.getView().findViewById(R.id.buyItemName)).getText().toString());
        }
        return labels;
    }
}
