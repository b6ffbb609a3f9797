/*
 * Drives the reader's overlay for one purchased issue. A tap on the page shows the overlay, then
 * the thumbnail strip, the ressort list and the separate index activity each move the reader to a
 * chosen page, and the kiosk button finishes the reader. Lists are compared through a helper that
 * reads one text view from each laid-out child, and screens are saved as PNG files along the way.
 * The index's result is passed back to the reader by hand.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.pdf.PdfIndexActivity;
import com.obnomex.uilib.HorizontalListView;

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
 * The reader's overlay of issue 5001: the page thumbnails, the ressort list (the categories of its
 * media.json) and the page index each go to the page chosen; "Kiosk" closes the reader. The index
 * is saved in target/reader-index.png, the last screen (the kiosk) in target/reader-kiosk.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderPagesTest {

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
    public void thumbnailsRessortsAndTheIndexGoToThePageChosen() throws Exception {
        backend.grantPurchase(AppStart.ISSUE_5001);
        MainActivity kiosk = AppStart.launch();
        PdfActivity reader = AppStart.openFirstIssue(kiosk);
        // Waits until the reader has built its overlay, which shows the issue opened; the taps
        // below depend on it.
        AppStart.idleUntil(() -> reader.getOverlay() != null, 30); // the issue opened
        // A tap at window point 160, 300 lands on the page, away from the controls.
        AppStart.tap(reader, 160, 300);
        assertTrue("a tap on the page shows the overlay", reader.isOverlayShown());

        AppStart.tap(reader, reader.findViewById(R.id.pdfThumbsToggleBtn));
        HorizontalListView strip = reader.findViewById(R.id.pageStrip);
        assertEquals(List.of("Titelseite", "Seite 2", "Seite 3", "Seite 4"), texts(strip, R.id.pageItemTitle));
        // Thumbnails render asynchronously, so the test waits for the third one's image before
        // tapping it.
        assertTrue("thumbnails rendered", AppStart.idleUntil(() -> ((ImageView) strip.getChildAt(2).findViewById(R.id.pageItemThumb)).getDrawable() != null, 30));
        AppStart.tap(reader, strip.getChildAt(2));
        // Page indices count from zero: child 2 of the strip, "Seite 3", gives index 2.
        assertEquals(2, reader.getVisiblePhysicalPages()[0]);

        AppStart.tap(reader, reader.findViewById(R.id.pdfRessortToggleBtn));
        ListView ressorts = reader.findViewById(R.id.pdfResortList);
        assertEquals(List.of("Titelseite", "Lokales", "Sport", "Kultur"), texts(ressorts, R.id.pdfResortNameText));
        AppStart.tap(reader, ressorts.getChildAt(1));
        // The second ressort, "Lokales", leads to page index 1.
        assertEquals(1, reader.getVisiblePhysicalPages()[0]);

        AppStart.tap(reader, reader.findViewById(R.id.settingsButton));
        Activity index = AppStart.startNextActivity(reader);
        assertTrue(index instanceof PdfIndexActivity);
        GridView grid = index.findViewById(R.id.indexGrid);
        assertEquals(List.of("Seite 1", "Seite 2", "Seite 3", "Seite 4"), texts(grid, R.id.indexItemTitle));
        AppStart.idleUntil(() -> ((ImageView) grid.getChildAt(3).findViewById(R.id.indexItemThumbnail)).getDrawable() != null, 30);
        AppStarter.savePng(index, new File("target/reader-index.png"));
        AppStart.tap(index, grid.getChildAt(3));
        assertTrue(index.isFinishing());
        // Robolectric does not route a finished activity's result back, so the index's intent and
        // result code are delivered to the reader by hand.
        shadowOf(reader).receiveResult(index.getIntent(), shadowOf(index).getResultCode(), null);
        // Gives the page change time to complete before the visible page is read.
        AppStart.frames(reader, 500);
        assertEquals(3, reader.getVisiblePhysicalPages()[0]);

        AppStart.tap(reader, reader.findViewById(R.id.pdfBackToKioskButton));
        assertTrue("back to the kiosk", reader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        AppStarter.savePng(kiosk, new File("target/reader-kiosk.png"));
    }

    /** The texts of the views with that id in the list's items, in order. */
    private static List<String> texts(android.view.ViewGroup list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View text = list.getChildAt(i).findViewById(id);
            assertNotNull(text);
            texts.add(((TextView) text).getText().toString());
        }
        return texts;
    }
}
