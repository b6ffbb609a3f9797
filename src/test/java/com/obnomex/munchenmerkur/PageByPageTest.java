/*
 * Uses its own Application subclass that stores a different region code before startup, so the
 * kiosk's first issue is 5101. The test opens it and expects a remote source with two pages and
 * nothing drawn. It then creates PdfPPDService itself and hands it the intents the reader sent,
 * since Robolectric only records them. A page counts as arrived when its file is on disk and the
 * ink count exceeds 300; a swipe moves on to page 2, and the service is fed again.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obnomex.base.AppConfig;
import com.obnomex.pdf.PdfPPDService;

import java.io.File;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.EpaperBackend;

/**
 * Page per download: issue 5101 of the Musterland Bote comes as a zip with its pages' map
 * (PagesMap.json) and a zip per page. The reader opens once the map is there and shows each page
 * when PdfPPDService has fetched it. The last screen is saved in target/reader-pages.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PageByPageTest.BoteReader.class, qualifiers = "de-rDE")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageByPageTest {

    /** The app as StandInApp installs it, with the Musterland Bote chosen. */
    public static class BoteReader extends CloneApp {
        @Override
        public void onCreate() {
            // StandInApp's install runs first, with the flag true, before the app's own onCreate.
            StandInApp.install(this, true);
            // commit() writes synchronously, so the region code is stored before super.onCreate
            // runs.
            getSharedPreferences(AppConfig.preferencesName, MODE_PRIVATE).edit().putString("selectedRegionCode", "Bote").commit();
            super.onCreate();
        }
    }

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
    public void theReaderOpensOnThePagesMapAndShowsEachPageAsItArrives() throws Exception {
        backend.grantPurchase("de.wr.epaper.bote.single.2025_06_03");
        PdfActivity reader = AppStart.openFirstIssue(AppStart.launch());
        assertNotNull("the reader was opened", reader);
        // The result is ignored; the assertions that follow fail if the issue never opened.
        AppStart.idleUntil(() -> reader.getOverlay() != null, 30); // the issue opened
        assertTrue(reader.hasRemoteSource());
        assertEquals(2, reader.getPageCount());
        // Pages are stored as issue.page.pdf in the reader's directory, and page 1 is absent until
        // the service has fetched it.
        assertFalse("page 1 is not there yet", new File(reader.getDirectory(), "5101.1.pdf").exists());
        // ReaderTouch.ink must be 0 while no page file exists.
        assertEquals("no page drawn", 0, ReaderTouch.ink(reader));

        // Built directly, since Robolectric does not run started services by itself; the same
        // instance serves both rounds.
        PdfPPDService service = Robolectric.buildService(PdfPPDService.class).create().get();
        runStartedService(service);
        assertTrue("page 1 arrives and is drawn", AppStart.idleUntil(() -> ReaderTouch.ink(reader) > 300, 30));
        assertTrue(new File(reader.getDirectory(), "5101.1.pdf").exists());

        // The service is fed after the swipe because the change of page is what asks for page 2.
        ReaderTouch.swipe(reader, 280, 40, 200);
        runStartedService(service);
        // getVisiblePhysicalPages is zero-based here: index 1 is page 2.
        assertEquals(1, reader.getVisiblePhysicalPages()[0]);
        assertTrue("page 2 is drawn", AppStart.idleUntil(() -> ReaderTouch.ink(reader) > 300, 30));
        assertTrue(new File(reader.getDirectory(), "5101.2.pdf").exists());
        AppStarter.savePng(reader, new File("target/reader-pages.png"));
    }

    /** Hands the intents that started PdfPPDService to it, as Android does. */
    private static void runStartedService(PdfPPDService service) {
        Intent started;
        // Drains all recorded starts, dropping intents meant for other services.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(PdfPPDService.class.getName())) {
                // Every intent is delivered with flags 0 and start id 1.
                service.onStartCommand(started, 0, 1);
            }
        }
    }
}
