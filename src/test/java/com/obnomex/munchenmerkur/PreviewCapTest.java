/*
 * Downloads the preview of unbought issue 5001 through its preview download and opens it from the
 * kiosk. It then walks the reader to the last preview page, where the notice dialog must appear
 * and its OK must finish the reader. The backend runs once for the class.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.obnomex.base.App;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.util.download.ZipEntry2;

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
 * The preview of issue 5001, which the reader has not bought: the Kurier's previewPages (2) cap
 * its preview zip, the reader opens it with PDF_PREVIEW_MAX_PAGES, shows its preview banner and,
 * on the last page, the notice that the preview ends there; OK goes back to the kiosk. The last
 * screen is saved in target/reader-preview.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewCapTest {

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
    public void aPreviewEndsAfterItsPagesWithTheNoticeToBuy() throws Exception {
        MainActivity kiosk = AppStart.launch();
        PdfDocument issue = App.getInstance().getAppState().getBundle().getDocumentById(5001);
        assertFalse("not bought", App.getInstance().getIssueManager().accepts(issue));
        // The preview download is started by the test itself rather than through the buy screen,
        // and the wait of up to 30 ends at state 3.
        ZipEntry2 preview = App.getInstance().createPreviewDownload(issue);
        preview.openLoader(true).start();
        assertTrue("preview downloaded", AppStart.idleUntil(() -> preview.getState() == 3, 30));

        // openPdfIssue returns whether it asked for the reader; startNextActivity then builds the
        // activity it asked for.
        assertTrue(kiosk.openPdfIssue(issue, 0, true));
        PdfActivity reader = (PdfActivity) AppStart.startNextActivity(kiosk);
        AppStart.idleUntil(() -> reader.getOverlay() != null, 30); // the preview opened
        assertEquals(2, reader.getIntent().getIntExtra("PDF_PREVIEW_MAX_PAGES", -1));
        // The page items are capped to 2 as well, matching the intent extra.
        assertEquals(2, PdfActivity.getPageItems().length);
        reader.showControls();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.previewBanner).getVisibility());
        reader.hideControls();

        ReaderTouch.swipe(reader, 280, 40, 200); // the ad page before page 2
        // While no dialog is showing, AppStart.dialog gives null, so the notice must not appear on
        // the ad page.
        assertEquals("no notice before the last page", null, AppStart.dialog());
        ReaderTouch.swipe(reader, 280, 40, 200);
        // Visible pages count from zero, so 1 is the second and last preview page.
        assertEquals(1, reader.getVisiblePhysicalPages()[0]);
        AlertDialog notice = (AlertDialog) AppStart.dialog();
        assertEquals(reader.getString(R.string.confirmDialogMessage), ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        reader.showControls(); // the banner too
        AppStarter.savePng(reader, new File("target/reader-preview.png"));

        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the reader time to act on the OK before isFinishing is checked.
        AppStart.frames(reader, 500);
        assertTrue("back to the kiosk", reader.isFinishing());
    }
}
