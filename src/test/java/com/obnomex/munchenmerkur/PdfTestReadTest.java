/*
 * Checks on the PDF test app that a paid issue stays closed until the backend grants it, and is
 * then read as the exact served file. The backend runs once for the class. The test first taps the
 * first grid cell unbought and expects no file, no reader and a visible download icon. It then
 * grants the issue and lets PdfTestStarter.openIssue tap, download, tap again and start the
 * reader, whose page count and drawing are compared with the served PDF.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.obnomex.base.App;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdftest.PdfTestMainActivity;
import com.obnomex.resource.Ids;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.EpaperBackend;

/**
 * Reading an issue in the second app, the PDF test app, from its start as
 * exec:exec@pdftest -Dstart.read=true does (PdfTestStarter): a tap on the paid issue 5001 of the
 * grid gets nothing from the stand-in until it is bought (grantPurchase, as that start does); then
 * the tap downloads it, and a tap on the downloaded issue opens it in the library's reader.
 */
@RunWith(PdfTestStarter.Runner.class)
@Config(application = PdfTestStarter.StandIn.class, qualifiers = "de-rDE")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfTestReadTest {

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
    public void aPaidIssueIsRefusedWithoutAGrantAndReadWithOne() throws Exception {
        PdfTestMainActivity activity = PdfTestStarter.launch();
        PdfDocument issue = PdfTestStarter.issues().get(0);
        // The first child view is the cell of issues().get(0) only while the grid shows its first
        // row, as it does right after launch.
        View cell = PdfTestStarter.grid(activity).getChildAt(0);

        AppStart.tap(activity, cell); // not bought: the stand-in answers the download with 204
        // The condition is never true, so this idles the full span of 5 for the refused download
        // to settle.
        AppStart.idleUntil(() -> false, 5);
        assertFalse("not downloaded", new File(App.getInstance().createDownload(issue).getDir(), issue.getId() + ".pdf").exists());
        assertEquals("the cell offers the download again", View.VISIBLE, cell.findViewById(Ids.downloadIcon).getVisibility());
        assertNull("no reader", shadowOf(activity).peekNextStartedActivity());

        backend.grantPurchase(AppStart.ISSUE_5001); // bought: the same tap downloads it
        PdfReaderActivity reader = PdfTestStarter.openIssue(activity, 0);

        assertNotNull("the reader was opened", reader);
        // The file as the backend serves it: the reference for the downloaded copy, byte for byte,
        // and for the page count.
        File served = new File(AppStart.BACKEND_DATA, "issues/" + issue.getId() + "/zip/" + issue.getId() + ".pdf");
        assertArrayEquals(Files.readAllBytes(served.toPath()),
                Files.readAllBytes(new File(App.getInstance().createDownload(issue).getDir(), issue.getId() + ".pdf").toPath()));
        assertEquals(0, reader.getVisiblePhysicalPages()[0]);
        try (PDDocument pdf = Loader.loadPDF(served)) {
            assertEquals(pdf.getNumberOfPages(), PdfReaderActivity.getActiveDocument().getPageCount());
        }
        // No wait here, unlike in PdfTestAppTest, because openIssue has already done its waiting
        // after starting the reader.
        assertTrue("page 1 drawn", PdfTestAppTest.printed(AppStarter.screen(reader)));
    }
}
