/*
 * Drives the reader's issue search end to end under Robolectric. One backend serves the whole
 * class, and each test opens the reader through AppStart helpers. The first test types queries,
 * reads the result list back as plain strings and taps a hit. It then measures the yellow
 * highlight on a natively rendered screenshot, converting pixels to page points. The second test
 * deletes the downloaded word index and checks that reopening the issue hides the search button.
 * search, rows and texts turn the ListView into comparable strings, and markedBox finds the
 * highlight.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Searching the open issue in the reader, from the start with -Dstart.read=true: issue 5001 of the
 * stand-in brings its word indexes (stubs/backend/data/issues/5001/zip/search.zip/wordindex, made
 * from the PDF's text), which the reader searches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE")
public class SearchIssueTest {

    /**
     * The screenshot of the page with the marked hit is written here, so a failing box check can
     * be inspected by eye.
     */
    private static final File PICTURE = new File("target/search.png");

    /**
     * One backend for the whole class: both tests talk to it, and it is stopped only after the
     * last one.
     */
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
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the marked hit drawn for real
    public void aWordOnTwoPagesListsBothHitsAndATapShowsItsPageWithTheHitMarked() throws Exception {
        PdfActivity reader = AppStart.openReader(backend);
        View window = reader.getWindow().getDecorView();
        // The search button is among the controls this tap brings up, so it has to come before the
        // search button tap.
        AppStart.tap(reader, window.getWidth() / 2f, window.getHeight() / 2f); // the reader's controls
        AppStart.tap(reader, reader.findViewById(R.id.searchButton));
        EditText query = reader.findViewById(R.id.searchInput);
        ListView hits = reader.findViewById(R.id.searchResults);
        TextView header = reader.findViewById(R.id.pdfSearchHitCountText);
        InputMethodManager keyboard = (InputMethodManager) reader.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue("no query yet: the keyboard asks for one", shadowOf(keyboard).isSoftInputVisible());
        // Before any query the list has no rows at all, not even a count row.
        assertEquals(List.of(), rows(hits));

        // A word that is not in the index still yields one row, the count row, and the header
        // above the list shows the same text.
        assertEquals(List.of("0 Treffer"), search(query, hits, "Zeppelin", 1));
        assertEquals("0 Treffer", header.getText().toString());
        // Clearing the query; the wait's condition never holds, so it idles the full two seconds
        // for any pending search to settle and the list to empty.
        query.setText("");
        AppStart.idleUntil(() -> false, 2);
        assertEquals("an empty query searches nothing", List.of(), rows(hits));

        // Two hits give three rows: one excerpt per hit, each starting at the searched word,
        // followed by the count row.
        assertEquals(List.of("über den Mühlbach beschlossen. Die Arbeiten sollen im Herbst beginnen und rund e",
                "über zehn Kilometer lief eine Schülerin aus Musterstadt. Beispielausgabe der lok", "2 Treffer"),
                search(query, hits, "über", 3));
        assertEquals("2 Treffer", header.getText().toString());

        // Tapping the second hit's row must move the reader to that hit's page and close the
        // search panel.
        AppStart.tap(reader, hits.getChildAt(1));
        AppStart.idleUntil(() -> false, 2); // the page drawn
        // The screenshot is saved before the assertions, so it exists even when they fail.
        AppStarter.savePng(reader, PICTURE);
        assertEquals(2, reader.getVisiblePhysicalPages()[0]);
        assertEquals("search closed", View.GONE, reader.findViewById(R.id.searchPanel).getVisibility());
        // "über" on page 3 stands at x 120-144, y 196.4-207.5 (points from the top; wordindex/3.json)
        float[] marked = markedBox(AppStarter.screen(reader), reader.getColor(R.color.grey));
        // The word's box from the index, in the left, top, right, bottom order that markedBox
        // returns.
        float[] word = {120f, 196.4f, 144f, 207.5f};
        for (int i = 0; i < 4; i++) {
            // A tolerance of 3 points absorbs rounding when pixel edges are scaled back to points;
            // the message prints the whole measured box.
            assertEquals(Arrays.toString(marked), word[i], marked[i], 3f);
        }
    }

    /** An issue without word index (as the stand-in's 5101 and 5102): no search, also after one with. */
    @Test
    public void anIssueWithoutWordIndexOffersNoSearch() throws Exception {
        // The issue is bought first, so it opens in full with its word index, and the search
        // button is offered.
        backend.grantPurchase(AppStart.ISSUE_5001);
        MainActivity kiosk = AppStart.launch();
        PdfActivity reader = AppStart.openFirstIssue(kiosk);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.searchButton).getVisibility());
        View window = reader.getWindow().getDecorView();
        // Shows the controls, then leaves to the kiosk, so the reader finishes and the issue's
        // files can be changed before it is reopened.
        AppStart.tap(reader, window.getWidth() / 2f, window.getHeight() / 2f);
        AppStart.tap(reader, reader.findViewById(R.id.pdfBackToKioskButton));
        assertTrue(reader.isFinishing());
        // The word index is a folder in the issue's directory holding one file per page;
        // File.delete fails on a non-empty folder, so the files go first.
        File index = new File(reader.getDirectory(), "wordindex");
        for (File page : index.listFiles()) {
            assertTrue(page.delete());
        }
        assertTrue(index.delete());

        // The same issue is reopened from the same kiosk, now without an index; the two-second
        // idle lets the reader finish its setup before the button is checked.
        PdfActivity again = AppStart.openFirstIssue(kiosk);
        AppStart.idleUntil(() -> false, 2);
        assertEquals(View.GONE, again.findViewById(R.id.searchButton).getVisibility());
    }

    /** Types the query and waits for the list to show so many rows; the rows' texts. */
    private static List<String> search(EditText query, ListView hits, String text, int rowCount) {
        // Rows may first show a progress row, so the wait needs both the expected row count and
        // the absence of that row, for up to ten seconds.
        query.setText(text);
        AppStart.idleUntil(() -> rows(hits).size() == rowCount && !rows(hits).contains("Suche läuft …"), 10);
        // The rows are returned even when the wait ran out, so the caller's assertion shows the
        // rows actually present.
        return rows(hits);
    }

    /** The texts the list shows, a row a line (its visible texts). */
    private static List<String> rows(ListView list) {
        // Only the children the ListView has laid out are read, so rows scrolled off screen are
        // not counted.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(list.getChildAt(i), texts);
            // A row's visible texts are joined by single spaces; an excerpt row with one TextView
            // gives just its text.
            rows.add(String.join(" ", texts));
        }
        return rows;
    }

    private static void texts(View view, List<String> texts) {
        // Hidden or gone views and everything under them are skipped, so invisible labels never
        // appear in the compared strings.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // A TextView counts as a leaf: subclasses such as EditText and Button are read as
            // text, not descended into.
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The box drawn in the highlight colour (yellow over the page) in points of the A4 page that
     * the screen shows on the background: left, top, right, bottom.
     */
    private static float[] markedBox(Bitmap screen, int background) {
        // Two bounding boxes grow during the scan: every pixel not in the background colour
        // belongs to the page, and yellowish pixels belong to the mark.
        Rect page = new Rect();
        Rect mark = new Rect();
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                int c = screen.getPixel(x, y);
                if (c != background) {
                    // Rect.union with a one-pixel rectangle grows the box to include this pixel;
                    // an empty Rect simply takes the pixel's bounds first.
                    page.union(x, y, x + 1, y + 1);
                }
                // Yellow means red and green both above 200 and blue below 200, which excludes
                // white paper (blue high) and black text (all low).
                if (Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) < 200) {
                    mark.union(x, y, x + 1, y + 1);
                }
            }
        }
        // An A4 page is 595 points wide, so pixels scale by 595 over the page's pixel width. For
        // example, a page 1190 pixels wide gives 0.5 point per pixel, and a mark starting 240
        // pixels right of the page edge lands at x 120. If nothing yellow is found, the mark stays
        // at zero and the result is the page's offset negated.
        float scale = 595f / page.width();
        return new float[] {(mark.left - page.left) * scale, (mark.top - page.top) * scale,
                (mark.right - page.left) * scale, (mark.bottom - page.top) * scale};
    }
}
