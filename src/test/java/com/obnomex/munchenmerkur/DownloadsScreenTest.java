/*
 * Walks the drawer's downloads screen under Robolectric; the backend grants issue 5001 once for
 * the class. Both tests begin with downloadsScreen, which downloads 5001 from the kiosk, opens the
 * preview of 5002 from its buy screen and consumes the reader intents this produces. The first
 * test switches the filter to downloaded issues, checks what each row asks the reader for, and
 * deletes 5001 by multi-select and 5002 by swipe, checking that their folders are gone. The second
 * narrows the list by region and start date and moves through the favourites tabs. Rows are told
 * apart by their date texts.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.base.App;
import com.obnomex.p4p.account.PdfDocument;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.EpaperBackend;
import de.wr.epaper.android.R;

/**
 * The drawer's downloads screen (Meine Ausgaben), from the start against the stand-in: the reader
 * bought issue 5001 and downloaded it, and read the preview of 5002. Each test runs in a sandbox
 * of its own (its instrumented package only names it), so each start runs as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE")
public class DownloadsScreenTest {

    private static EpaperBackend backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        backend = AppStart.startBackend();
        backend.grantPurchase(AppStart.ISSUE_5001);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    @Config(instrumentedPackages = "sandbox.list")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void downloadedIssuesAndPreviewsAreListedOpenedAndDeleted() throws Exception {
        MainActivity activity = downloadsScreen();
        // Before the filter changes, only the bought issue is listed and the preview is not.
        assertEquals("the issues of access", List.of("Montag, 2.Juni 2025"), listed(activity));
        SettingsJobsTest.click(activity, R.id.filter_mode_button);
        // The downloaded-issues filter adds the preview, which is listed first with its later
        // date.
        AppStart.dialog().findViewById(R.id.filter_issues_downloaded).performClick();
        AppStart.idleUntil(() -> false, 1);
        assertEquals("and the preview", List.of("Dienstag, 3.Juni 2025", "Montag, 2.Juni 2025"), listed(activity));

        // one opens from the list: the preview with its page cap, the issue without
        AppStart.tap(activity, item(activity, 0));
        // Row 0 is now the preview, and its intent caps the reader at 2 pages.
        assertEquals(2, readerAskedFor(activity).getIntExtra("PDF_PREVIEW_MAX_PAGES", -1));
        AppStart.tap(activity, item(activity, 1));
        Intent full = readerAskedFor(activity);
        // The bought issue sits in row 1, below the preview.
        assertEquals(5001, full.getIntExtra("PDF_ISSUE_ID", 0));
        // -1 is the default given to getIntExtra, so the issue's intent carries no page cap at
        // all.
        assertEquals(-1, full.getIntExtra("PDF_PREVIEW_MAX_PAGES", -1));

        // multi-select delete: the issue and its files
        File issueDir = download(5001).getDir();
        SettingsJobsTest.click(activity, R.id.tmgsFilterBtnDelete);
        View confirm = activity.findViewById(R.id.p4p_tmgs_options_delete_confirm);
        // The confirm button stays disabled until a row is marked.
        assertFalse("nothing chosen yet", confirm.isEnabled());
        AppStart.tap(activity, item(activity, 1));
        // In delete mode a tap marks the row instead of opening it.
        assertTrue(item(activity, 1).findViewById(R.id.dlItemDeleteMark).isActivated());
        AppStart.tap(activity, confirm);
        AlertDialog ask = (AlertDialog) AppStart.dialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both the folder to be gone and the list to shrink to the preview alone.
        assertTrue("deleted", AppStart.idleUntil(() -> !issueDir.exists() && listed(activity).size() == 1, 10));
        // The deleted issue's download reads state 0 again.
        assertEquals(0, download(5001).getState());

        // the swipe row: dragged aside, its delete action deletes the preview
        File previewDir = download(5002).getDir();
        swipe(activity, item(activity, 0));
        View delete = item(activity, 0).findViewById(R.id.dlItemSwipeDelete);
        // The row's content must have slid right until its left edge meets the right edge of the
        // delete button.
        assertEquals("revealed", delete.getRight(), item(activity, 0).findViewById(R.id.dlItemContent).getLeft());
        AppStart.tap(activity, delete);
        assertTrue("deleted", AppStart.idleUntil(() -> !previewDir.exists() && listed(activity).isEmpty(), 10));
        AppStarter.savePng(activity, new File("target/downloads.png"));
    }

    @Test
    @Config(instrumentedPackages = "sandbox.filters")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theDateAndRegionFiltersAndTheFavouritesTabs() throws Exception {
        MainActivity activity = downloadsScreen();
        SettingsJobsTest.click(activity, R.id.filter_mode_button);
        // The same downloaded-issues filter as in the first test, so the issue and the preview
        // both start out listed.
        AppStart.dialog().findViewById(R.id.filter_issues_downloaded).performClick();
        AppStart.idleUntil(() -> false, 1);

        // region: without the Kurier nothing is listed; with it again its issues are
        SettingsJobsTest.click(activity, R.id.filter_group_button);
        RecyclerView regions = AppStart.dialog().findViewById(R.id.filter_pdf_groups_list);
        assertEquals("Musterstadt Kurier", ((TextView) regions.getChildAt(0).findViewById(R.id.filter_pdf_group_name)).getText().toString());
        // Clicking the Kurier's row takes that region out of the filter, and none of the listed
        // issues remain.
        regions.getChildAt(0).performClick();
        closePopup();
        assertTrue(listed(activity).isEmpty());
        SettingsJobsTest.click(activity, R.id.filter_group_button);
        // Select all brings the region back, with both of its issues.
        AppStart.dialog().findViewById(R.id.filter_pdf_groups_select_all).performClick();
        closePopup();
        assertEquals(2, listed(activity).size());

        // dates: from 3 June 2025 on
        SettingsJobsTest.click(activity, R.id.filter_date_button);
        AppStart.dialog().findViewById(R.id.filter_date_start).performClick();
        DatePicker from = (DatePicker) ((android.view.ViewGroup) AppStart.dialog().findViewById(R.id.filter_date_start_container)).getChildAt(0);
        // DatePicker months count from zero: 5 is June, so the list starts at 3 June 2025 and the
        // 2 June issue drops out.
        from.updateDate(2025, 5, 3);
        closePopup();
        assertEquals(List.of("Dienstag, 3.Juni 2025"), listed(activity));

        // the favourites (Merkzettel) and back through their tabs
        SettingsJobsTest.click(activity, R.id.dlTabBookmarks);
        // The header now shows the favourites title.
        assertEquals(activity.getString(R.string.favoriten), ((TextView) activity.findViewById(R.id.nav_currscreen_text)).getText().toString());
        SettingsJobsTest.click(activity, R.id.favTabBeilagen);
        assertTrue(activity.findViewById(R.id.dlTabBeilagen).isActivated());
        // the Kurier's supplement (5201) is collected, so no hint, but without access (5002 of its day is not bought) and not downloaded: not listed
        assertFalse(activity.findViewById(R.id.dlDescriptionContainerMagazine).isShown());
        assertTrue(listed(activity).isEmpty());
        SettingsJobsTest.click(activity, R.id.dlTabBookmarks);
        SettingsJobsTest.click(activity, R.id.favTabMeineAusgaben);
        assertTrue(activity.findViewById(R.id.dlTabMeineAusgaben).isActivated());
        // Coming back through the favourites tab shows the list with the date filter still
        // applied.
        assertEquals("the tab keeps its filter", List.of("Dienstag, 3.Juni 2025"), listed(activity));
        AppStarter.savePng(activity, new File("target/downloads-filters.png"));
    }

    /**
     * The start: issue 5001 tapped and downloaded, the preview of 5002 read from its buy screen
     * (the readers they ask for are not started), then the drawer's Meine Ausgaben.
     */
    private static MainActivity downloadsScreen() {
        MainActivity activity = AppStart.launch();
        RecyclerView kiosk = activity.findViewById(R.id.homeFragmentMainIssuesRecyclerView);
        // The first kiosk row is 5001: the tap downloads it, and the reader intent it then asks
        // for is consumed so that later checks do not see it.
        AppStart.tap(activity, kiosk.getChildAt(0));
        readerAskedFor(activity);
        // The second row, 5002, is not bought, so the tap opens its buy screen, where the cover
        // starts the preview.
        AppStart.tap(activity, kiosk.getChildAt(1));
        AppStart.tap(activity, activity.findViewById(R.id.buyCoverContainer));
        readerAskedFor(activity);
        // Back closes the buy screen; the wait is until no fragment is on top.
        activity.onBackPressed();
        AppStart.idleUntil(() -> activity.getCurrentFragment() == null, 5);
        SettingsJobsTest.openMenu(activity);
        SettingsJobsTest.click(activity, R.id.menu_btn_donwloads);
        // The header title shows that the drawer led to the downloads screen.
        assertEquals(activity.getString(R.string.downloads), ((TextView) activity.findViewById(R.id.nav_currscreen_text)).getText().toString());
        return activity;
    }

    /** The reader the app asks for once a download is there (not started). */
    private static Intent readerAskedFor(MainActivity activity) {
        // peek waits without consuming the intent; get then removes it, so the next call sees the
        // next started activity. Robolectric records started activities without launching them.
        assertTrue("reader asked for", AppStart.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 30));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static com.obnomex.util.download.ZipEntry2 download(int id) {
        // Looks the document up by id in the app's bundle; the tests read the folder and state of
        // the download made for it.
        PdfDocument issue = App.getInstance().getAppState().getBundle().getDocumentById(id);
        return App.getInstance().createDownload(issue);
    }

    /** The release dates of the listed issues ("Montag, 2.Juni 2025"). */
    private static List<String> listed(MainActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.dlGrid);
        List<String> dates = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            // Joins a row's three trimmed date texts with single spaces, which gives the strings
            // asserted above; only laid-out children are read.
            dates.add(text(item, R.id.dlItemPdfDateText) + " " + text(item, R.id.dlItemPdfDateText2) + " " + text(item, R.id.dlItemPdfDateText3));
        }
        return dates;
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString().trim();
    }

    private static View item(MainActivity activity, int index) {
        // The index counts the grid's laid-out children, not adapter positions.
        return ((RecyclerView) activity.findViewById(R.id.dlGrid)).getChildAt(index);
    }

    /** A tap beside the filter popup closes it (and applies its choice). */
    private static void closePopup() {
        Dialog popup = AppStart.dialog();
        // cancel() is what a tap outside a dialog does; the second of idling after it lets the
        // list refresh.
        popup.cancel();
        AppStart.idleUntil(() -> false, 1);
    }

    /** A finger drags the row to the right by half its width (from its middle: the drawer takes drags at the edge). */
    private static void swipe(MainActivity activity, View row) {
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // Starts a quarter of the way in, away from the left edge where the drawer takes drags.
        float x = at[0] + row.getWidth() / 4f;
        float y = at[1] + row.getHeight() / 2f;
        // All events carry the same down time because they belong to one gesture.
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves 8 px per 16 ms of frames up to half the row width; a 320 px row gives 20 moves,
        // from 8 to 160 px.
        for (int dx = 8; dx <= row.getWidth() / 2; dx += 8) {
            AppStart.frames(activity, 16);
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx, y, 0));
        }
        // Lifts the finger at exactly half the width, then runs 500 ms of frames so the row can
        // settle.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + row.getWidth() / 2f, y, 0));
        AppStart.frames(activity, 500);
    }
}
