/*
 * Drives the archive search through the UI of a launched MainActivity and checks its answers
 * against the backend's search, which pages hits three at a time. The helpers are the user's
 * steps. openSearch taps the top-bar button, and search types a phrase and waits until
 * TmgsManager's current query is a new one with results. scrollToEnd lets the list's last row
 * fetch the next page, tapHit finds a row by title and clicks it, and openFilter opens a filter
 * popup. hits reads the loaded results of the current query as date and title strings. Tests that
 * grant purchases revoke them in finally.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.tmgs.IssueItem;
import com.obnomex.p4p.tmgs.TmgsManager;
import com.obnomex.p4p.tmgs.TmgsQuery;
import com.obnomex.p4p.tmgs.TmgsSearchFragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.EpaperBackend;
import de.wr.epaper.android.R;

/**
 * The archive search from the top bar's Suche, from the start against the backend stand-in, which
 * searches the words of its issues' PDFs and pages the hits as its config's GSItemsPerPage (3)
 * says. Each test has a sandbox of its own (its instrumented package), so each start runs as in a
 * new process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE")
public class ArchiveSearchTest {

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
    @Config(instrumentedPackages = "sandbox.search")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhraseFindsItsHitsPageByPageAndWithinTheChosenDates() throws Exception {
        MainActivity activity = AppStart.launch();
        Fragment search = openSearch(activity);

        // The first answer holds exactly one page of three hits.
        search(search, "musterstadt"); // the masthead of every page of the Kurier, twice on some: two snippets
        assertEquals(Arrays.asList("2025-06-03 Brückenbau: Bürger reden mit", "2025-06-03 Stadtbücherei verlängert Öffnungszeiten",
                "2025-06-03 FC Musterstadt steigt auf"), hits());
        RecyclerView list = search.requireView().findViewById(R.id.resultsList);
        // The counts follow the paging: 3, then 6, then 8. Eight is not a multiple of three
        // (3+3+2), so the third page is partial and no further loading row follows, as asserted
        // next.
        scrollToEnd(activity, list, 6); // the last row asks for the next page
        scrollToEnd(activity, list, 8);
        assertEquals(Arrays.asList("2025-06-03 Brückenbau: Bürger reden mit", "2025-06-03 Stadtbücherei verlängert Öffnungszeiten",
                "2025-06-03 FC Musterstadt steigt auf", "2025-06-03 Theaterfest am Wochenende", "2025-06-02 Neue Brücke für die Altstadt",
                "2025-06-02 Wochenmarkt zieht auf den Rathausplatz", "2025-06-02 Kurier-Lauf mit Teilnehmerrekord",
                "2025-06-02 Sommerkonzert im Stadtpark"), hits());
        // While another page can be fetched, the adapter's last item has the
        // tmgs_issue_dynamic_row type.
        assertFalse("no further page", list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1) == R.layout.tmgs_issue_dynamic_row);

        // Zeitraum: until 2 June
        Dialog dates = openFilter(activity, search, R.id.filter_date_button);
        dates.findViewById(R.id.filter_date_end).performClick();
        // The DatePicker appears as the first child of the end container only after the end button
        // has been clicked.
        DatePicker end = (DatePicker) ((ViewGroup) dates.findViewById(R.id.filter_date_end_container)).getChildAt(0);
        // DatePicker months are zero-based, so month index 5 is the sixth month.
        end.updateDate(2025, 5, 2);
        // The query is captured before cancelling, so that awaitResult can tell the new search
        // from the old one by identity.
        TmgsQuery before = TmgsManager.getInstance().getCurrentQuery();
        dates.cancel(); // a tap beside the popup closes it and searches again
        awaitResult(activity, before);
        assertEquals(Arrays.asList("2025-06-02 Neue Brücke für die Altstadt", "2025-06-02 Wochenmarkt zieht auf den Rathausplatz",
                "2025-06-02 Kurier-Lauf mit Teilnehmerrekord"), hits());
        // With the end date set, the first page holds three hits and scrolling brings a fourth,
        // which screenText must then find on screen.
        scrollToEnd(activity, list, 4);
        assertTrue(AppStarter.screenText(activity).contains("Sommerkonzert im Stadtpark"));
        AppStarter.savePng(activity, new File("target/archive-search.png"));
    }

    @Test
    @Config(instrumentedPackages = "sandbox.hit")
    public void aHitOpensItsIssueWithAccessAndOtherwiseTheBuyScreen() {
        // Only 5001 is bought; 5002 stays unbought, so one hit leads to the buy screen and the
        // other to the reader.
        backend.grantPurchase(AppStart.ISSUE_5001);
        try {
            MainActivity activity = AppStart.launch();
            Fragment search = openSearch(activity);
            search(search, "Brücke");
            assertEquals(Arrays.asList("2025-06-03 Brückenbau: Bürger reden mit", "2025-06-02 Neue Brücke für die Altstadt"), hits());

            tapHit(activity, search, "Brückenbau: Bürger reden mit"); // issue 5002: not bought
            Fragment buy = activity.getCurrentFragment();
            assertTrue(buy instanceof BuyReadFragment);
            // buyArgMainIssueId carries the issue of the tapped hit.
            assertEquals(5002, buy.requireArguments().getInt("buyArgMainIssueId"));

            activity.onBackPressed();
            AppStart.frames(activity, 400);
            // The search screen is read from the activity again rather than reusing the earlier
            // reference.
            search = activity.getCurrentFragment();
            tapHit(activity, search, "Neue Brücke für die Altstadt"); // issue 5001: bought, not loaded yet
            ((AlertDialog) AppStart.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // load it
            // peekNextStartedActivity leaves the intent queued, and getNextStartedActivity below
            // consumes it, so the later tap's intent is the next one returned.
            assertTrue("downloaded, the reader asked for", AppStart.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 30));
            Intent reader = shadowOf(activity).getNextStartedActivity();
            assertEquals(PdfActivity.class.getName(), reader.getComponent().getClassName());
            // The article id ties the hit to its article in the backend's media.json.
            assertEquals("50011", reader.getStringExtra("extra_pdf_article_id_tag")); // the hit's article (media.json)
            assertEquals("the reader shows the article", PdfAVActivity.class.getName(), askedByReader(reader));

            activity.onBackPressed();
            AppStart.frames(activity, 400);
            // The issue is now on disk, so the tap yields the reader intent directly, without the
            // load dialog.
            tapHit(activity, activity.getCurrentFragment(), "Neue Brücke für die Altstadt"); // loaded: the reader at once
            assertNull(AppStart.dialog());
            reader = shadowOf(activity).getNextStartedActivity();
            assertEquals("50011", reader.getStringExtra("extra_pdf_article_id_tag"));
            assertEquals("a reader opened anew shows it again", PdfAVActivity.class.getName(), askedByReader(reader));
        } finally {
            // Revoking in finally keeps the grant from outlasting this test, even when an
            // assertion fails.
            backend.revokeAll();
        }
    }

    /** The issue loaded for a hit opens at its article; the next issue loaded from the kiosk opens as well. */
    @Test
    @Config(instrumentedPackages = "sandbox.next")
    public void afterAHitsIssueTheKioskStillOpensTheIssuesItLoads() throws Exception {
        backend.grantPurchase(AppStart.ISSUE_5001);
        // Both issues are bought, so the hit's issue and the kiosk's issue can each be loaded.
        backend.grantPurchase(Listening.ISSUE_5002);
        try {
            MainActivity activity = AppStart.launch();
            search(openSearch(activity), "Brücke");
            tapHit(activity, activity.getCurrentFragment(), "Brückenbau: Bürger reden mit"); // issue 5002, not loaded yet
            ((AlertDialog) AppStart.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue("downloaded, the reader asked for", AppStart.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 30));
            assertNotNull(shadowOf(activity).getNextStartedActivity().getStringExtra("extra_pdf_article_id_tag"));

            // Two Back presses lead from the reader's request back to the kiosk before its first
            // issue is tapped.
            activity.onBackPressed();
            activity.onBackPressed();
            AppStart.frames(activity, 400);
            // Checks that loading an issue through a hit does not keep the kiosk from opening the
            // issue it loads next.
            assertNotNull("the reader of the kiosk's issue 5001", AppStart.openFirstIssue(activity));
        } finally {
            backend.revokeAll();
        }
    }

    @Test
    @Config(instrumentedPackages = "sandbox.refused")
    public void anEmptyOrTooShortPhraseIsNotSearchedAndAPhraseWithoutHitsSaysSo() {
        MainActivity activity = AppStart.launch();
        Fragment search = openSearch(activity);
        TextView noHits = search.requireView().findViewById(R.id.emptyView);
        SwitchCompat saveTopic = search.requireView().findViewById(R.id.phraseSwitch);

        for (String phrase : new String[] {"", "ab"}) { // the app's shortest phrase is 3 characters
            ((EditText) search.requireView().findViewById(R.id.searchInput)).setText(phrase);
            // Neither phrase creates a query, and the no-hits view stays hidden, since no search
            // ran.
            SettingsJobsTest.click(activity, R.id.searchButton);
            assertNull(phrase, TmgsManager.getInstance().getCurrentQuery());
            assertFalse(noHits.isShown());
        }
        saveTopic.performClick(); // "ab" as a topic: the switch springs back
        AppStart.frames(activity, 400);
        assertFalse(saveTopic.isChecked());
        // The refused switch also leaves no topic saved.
        assertTrue(TmgsManager.getInstance().getTopics().isEmpty());

        // A phrase without hits still yields a new query with results pending, so awaitResult
        // returns; the list then stays empty and emptyView shows search_no_results.
        search(search, "Zeppelin");
        assertTrue(hits().isEmpty());
        assertTrue(noHits.isShown());
        assertEquals(activity.getString(R.string.search_no_results), noHits.getText().toString());
    }

    // ------------------------------------------------------------------ the user's steps

    /** The top bar's Suche: the search screen. */
    static Fragment openSearch(MainActivity activity) {
        SettingsJobsTest.click(activity, R.id.top_nav_btn_search);
        assertTrue(activity.getCurrentFragment() instanceof TmgsSearchFragment);
        // The fragment is returned only after the assertion has proved that it is a
        // TmgsSearchFragment.
        return activity.getCurrentFragment();
    }

    /** Types the phrase on the search screen and taps Suche; the info shown before the first search is closed. */
    static void search(Fragment search, String phrase) {
        ((EditText) search.requireView().findViewById(R.id.searchInput)).setText(phrase);
        // Captured before the tap, so that a stale earlier answer cannot satisfy awaitResult.
        TmgsQuery before = TmgsManager.getInstance().getCurrentQuery();
        search.requireView().findViewById(R.id.searchButton).performClick();
        awaitResult(search.requireActivity(), before);
        // The info dialog appears only around the first search; closing it keeps it from covering
        // the screen for later taps.
        DialogFragment info = (DialogFragment) search.getParentFragmentManager().findFragmentByTag("TMGSSearchInfoDialogFragment");
        if (info != null) {
            info.requireDialog().findViewById(R.id.closeButton).performClick();
            AppStart.frames(search.requireActivity(), 400);
        }
    }

    /** Waits for the answer to a search newer than the given one, and for the screen to show it. */
    static void awaitResult(Activity activity, TmgsQuery before) {
        Supplier<TmgsQuery> now = () -> TmgsManager.getInstance().getCurrentQuery();
        // The condition needs a non-null query that is a different object from before and has new
        // results; now.get() reads the manager anew on each check.
        assertTrue("answered", AppStart.idleUntil(() -> now.get() != null && now.get() != before && now.get().hasNewResults(), 20));
        // The extra frames let the list bind the rows after the data has arrived.
        AppStart.frames(activity, 400);
    }

    /** The hits loaded so far: "release date, title". */
    static List<String> hits() {
        return hits(TmgsManager.getInstance().getCurrentQuery());
    }

    static List<String> hits(TmgsQuery query) {
        List<String> hits = new ArrayList<>();
        // Only pages loaded so far are listed; the loader's result items grow as pages arrive.
        for (IssueItem item : query.getLoader().getResultItems()) {
            // A new SimpleDateFormat per item, using the default locale and time zone.
            hits.add(new SimpleDateFormat("yyyy-MM-dd").format(item.getDate()) + " " + item.getTitle());
        }
        return hits;
    }

    /** Scrolls the list to its end, whose last row loads the next page: this many hits then. */
    static void scrollToEnd(Activity activity, RecyclerView list, int hits) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // The wait is for the exact count, so a page with more or fewer hits than expected fails
        // this assertion after the limit.
        assertTrue(hits + " hits", AppStart.idleUntil(() -> TmgsManager.getInstance().getCurrentQuery().getLoader().getResultItems().size() == hits, 20));
        AppStart.frames(activity, 400);
    }

    /** Taps the hit row with this title. */
    static void tapHit(MainActivity activity, Fragment screen, String title) {
        RecyclerView list = screen.requireView().findViewById(R.id.resultsList);
        View row = null;
        // The first pass looks at the rows on screen; if the title is absent, the list scrolls to
        // its end and the second pass looks again, after which a missing title fails the
        // assertion.
        for (int pass = 0; pass < 2 && row == null; pass++) {
            for (int i = 0; i < list.getChildCount() && row == null; i++) {
                TextView shown = list.getChildAt(i).findViewById(R.id.item_title);
                // Rows without item_title, such as a loading row, yield null and are passed over.
                row = shown != null && shown.getText().toString().equals(title) ? list.getChildAt(i) : null;
            }
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            AppStart.frames(activity, 100);
        }
        assertNotNull(title + " shown", row);
        row.performClick();
        AppStart.frames(activity, 400);
    }

    /** Opens the reader the intent asks for, as Android would, and leaves it by Back: the activity it asked for, or null. */
    static String askedByReader(Intent intent) {
        // setup runs the activity through creation and resume, as a start by Android would.
        PdfActivity reader = Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
        // If the reader starts nothing within the limit, asked stays null and null is returned.
        AppStart.idleUntil(() -> shadowOf(reader).peekNextStartedActivity() != null, 30);
        Intent asked = shadowOf(reader).getNextStartedActivity();
        // Back leaves the reader so that it does not stay in the foreground.
        reader.onBackPressed();
        return asked == null ? null : asked.getComponent().getClassName();
    }

    /** Taps a button of the filter bar: its popup. */
    static Dialog openFilter(MainActivity activity, Fragment screen, int button) {
        screen.requireView().findViewById(button).performClick();
        AppStart.frames(activity, 400);
        // The popup lives in the screen's child fragment manager under this tag.
        DialogFragment popup = (DialogFragment) screen.getChildFragmentManager().findFragmentByTag("TMGSFilterOptionsFragment");
        assertNotNull("popup", popup);
        return popup.requireDialog();
    }
}
