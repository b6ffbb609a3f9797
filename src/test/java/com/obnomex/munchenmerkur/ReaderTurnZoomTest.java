/*
 * Opens the reader on the purchased issue and uses the touch helpers to swipe forward past an
 * inserted ad page and back again, then zooms page 2 by double tap and by pinch. Zoom is measured
 * as the zoomed rectangle's width over the page width at fit. Each zoom level is checked by asking
 * the render cache for a tile at the zoomed size until that tile is loaded.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.webkit.WebView;
import android.widget.TextView;

import com.obnomex.pdf.engine.PageView;
import com.obnomex.pdf.engine.Tile;

import java.io.File;
import java.io.IOException;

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
 * Turning the pages of issue 5001 by swiping, over the ad page its ads/ads.json puts before page
 * 2, and zooming into page 2 by double tap and pinch, with tiles the PDF engine stand-in renders
 * at the new scale. The last screen is saved in target/reader-zoom.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTurnZoomTest {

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
    public void aReaderSwipesPastTheAdPageAndZoomsIntoPageTwo() throws Exception {
        PdfActivity reader = AppStart.openReader(backend);
        // the issue of Monday, 2 June 2025, as the kiosk says
        assertEquals("Musterstadt Kurier 02.06.2025", ((TextView) reader.findViewById(R.id.documentTitle)).getText().toString());

        // A swipe from x 280 to 40 at height 200 moves forward one page.
        ReaderTouch.swipe(reader, 280, 40, 200);
        assertTrue("an ad page follows page 1", reader.getCurrentPage().isCustomPage());
        WebView ad = reader.findViewById(R.id.pdfReaderAdPageWebView);
        assertTrue(shadowOf(ad).getLastLoadedUrl(), shadowOf(ad).getLastLoadedUrl().endsWith("/5001/ads/anzeige-stadtwerke.html"));
        ReaderTouch.swipe(reader, 280, 40, 200);
        ReaderTouch.swipe(reader, 280, 40, 200);
        // After the ad page and pages 2 and 3, one swipe back lands on page 2, index 1 both as
        // physical and as raw page.
        ReaderTouch.swipe(reader, 40, 280, 200);
        assertEquals(1, reader.getVisiblePhysicalPages()[0]);
        assertEquals(1, reader.getCurrentPage().getRawPageIdx()[0]);

        PageView page = PdfActivity.getPageItems()[1];
        // The width at fit is read before zooming; every zoom ratio below is measured against it.
        int fit = page.getPageRect().width();
        ReaderTouch.doubleTap(reader, 40, 40);
        // five inches wide on a screen two inches wide
        assertEquals(2.5f, page.getZoomRect().width() / (float) fit, 0.01f);
        assertTrue("rendered at 2.5 times", AppStart.idleUntil(() -> rendered(page), 30));

        ReaderTouch.pinch(reader, 160, 200, 40, 100);
        float pinched = page.getZoomRect().width() / (float) fit;
        assertTrue("zoomed further: " + pinched, pinched > 2.6f);
        assertTrue("rendered at " + pinched + " times", AppStart.idleUntil(() -> rendered(page), 30));
        AppStart.frames(reader, 500);
        AppStarter.savePng(reader, new File("target/reader-zoom.png"));
    }

    /** Whether the engine rendered the page at its zoomed size (the tile the reader asked for). */
    private static boolean rendered(PageView page) {
        Rect zoomed = page.getZoomRect();
        // Requests the tile at the zoomed size; the answer may be null or a tile still loading,
        // and the caller polls until it is loaded.
        Tile tile = PdfActivity.getRenderCache().requestLargePageTile(page.getPageIndex(), false, zoomed.width(), zoomed.height(), null, null);
        return tile != null && tile.isLoaded();
    }
}
