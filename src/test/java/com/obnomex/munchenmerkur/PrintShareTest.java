/*
 * Each test opens issue 5001 in the reader through AppStart.openReader, usually with the controls
 * shown, and triggers a print, mail or share action. It then inspects what Android received.
 * Shared intents are taken out of the chooser Robolectric recorded, and their files are read back
 * through the content resolver; printed documents come from PrintSpooler. To tell which page an
 * image shows, nearestPage renders every page of the served issue PDF with PDFBox and picks the
 * page with the smallest mean grey difference once both images are shrunk to 120 by 170 pixels.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.print.PrintJobInfo;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.pdf.engine.PdfView;
import com.obnomex.util.print.PrintJobMonitorService;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.EpaperBackend;
import de.wr.epaper.android.R;

/**
 * Printing, mailing and sharing pages, an area of a page and an article, from the start with
 * issue 5001 open in the reader (AppStart.openReader). What the app hands Android is checked
 * where Android gets it: the share intents Robolectric records (their files read through the
 * app's FileProvider) and the print jobs of the print stand-in (PrintSpooler), whose documents
 * are compared with the pages of the issue's PDF. Each test names its own instrumented package
 * only to get a Robolectric sandbox of its own, so each start runs as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE", shadows = {PrintSpooler.Manager.class, PrintSpooler.Pdf.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintShareTest {

    // The issue file as the backend serves it; nearestPage compares images against its pages.
    private static final File ISSUE_PDF = new File(AppStart.BACKEND_DATA, "issues/5001/zip/5001.pdf");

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
    @Config(instrumentedPackages = "sandbox.print")
    public void printsThePageShown() throws Exception {
        PdfActivity reader = openControls();
        AppStart.tap(reader, reader.findViewById(R.id.pdfOverlayPrintOptionBtn));
        // Up to 60 for exactly one job to exist and reach the completed state; a second job would
        // fail the wait.
        assertTrue(AppStart.idleUntil(() -> PrintSpooler.jobs().size() == 1
                && PrintSpooler.jobs().get(0).getState() == PrintJobInfo.STATE_COMPLETED, 60));

        PrintJobInfo job = PrintSpooler.jobs().get(0);
        // The job label is the document title followed by the one-based number of the printed
        // page.
        assertEquals(reader.getDocumentTitle() + ": 1", job.getLabel());
        try (PDDocument printed = Loader.loadPDF(PrintSpooler.document(job))) {
            assertEquals(1, printed.getNumberOfPages());
            // PDFBox renders the printed page, which must look most like page index 0 of the
            // issue.
            assertEquals("page 1 printed", 0, nearestPage(new PDFRenderer(printed).renderImage(0)));
        }
        // startedServices drains the recorded service starts, so the monitor service must have
        // been started at some point since the reader opened.
        assertTrue("print jobs watched", startedServices(reader).contains(PrintJobMonitorService.class.getName()));
        assertNull("progress closed", AppStart.dialog());
    }

    @Test
    @Config(instrumentedPackages = "sandbox.mail")
    public void mailsThePageShown() throws Exception {
        PdfActivity reader = openControls();
        AppStart.tap(reader, reader.findViewById(R.id.pageSearchButton));
        AppStart.tap(reader, reader.findViewById(R.id.exportAction));
        // The chooser is not recorded at once, so the test waits up to 60 for it.
        assertTrue(AppStart.idleUntil(() -> shadowOf(reader).peekNextStartedActivity() != null, 60));

        Intent mail = shared(reader);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("Seite 1 aus der Ausgabe Musterstadt Kurier", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(reader.getString(R.string.sendPdfPageMailBody), mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        Bitmap page = file(reader, files.get(0));
        assertEquals("the page in its export size", 1700, page.getHeight());
        assertEquals("page 1 attached", 0, nearestPage(image(page)));
        assertNull("progress closed", AppStart.dialog());
    }

    /**
     * No page chosen: the reader's controls always hold the page shown, so this hands the export
     * task what an export of no page would give it (no file, no page number).
     */
    @Test
    @Config(instrumentedPackages = "sandbox.nopage")
    public void anExportWithNoPageChosenMailsNoPage() throws Exception {
        PdfActivity reader = openControls();
        ((ThumbsOverlayController) reader.overlay).createExportTask(new File[0], null).run();

        // shared reads the chooser that the export task, run directly on this thread, has already
        // recorded, so no wait is needed.
        Intent mail = shared(reader);
        // With no page number, the subject keeps both spaces around the empty place where the
        // number would stand.
        assertEquals("Seite  aus der Ausgabe Musterstadt Kurier", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).isEmpty());
    }

    @Test
    @Config(instrumentedPackages = "sandbox.area")
    public void sharesAnAreaOfThePage() throws Exception {
        PdfActivity reader = openControls();
        AppStart.tap(reader, reader.findViewById(R.id.bookmarkButton));
        AppStart.tap(reader, reader.findViewById(R.id.previousButton)); // the area tool
        // Looked up once the area tool is on, as the one PdfView with an active selection.
        PdfView page = pageView(reader);
        // The screen is captured before the share tap, so the reference crop holds the page as it
        // looked under the area tool.
        Bitmap screen = AppStarter.screen(reader);
        AppStart.tap(reader, reader.findViewById(R.id.crop_share));
        assertTrue(AppStart.idleUntil(() -> shadowOf(reader).peekNextStartedActivity() != null, 60));

        Intent share = shared(reader);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        Bitmap area = file(reader, share.getParcelableExtra(Intent.EXTRA_STREAM));
        // the area the tool offers: a square of half the page view's width in its middle
        int side = page.getWidth() / 2;
        assertEquals(side, area.getWidth());
        assertEquals(side, area.getHeight());
        int[] at = new int[2];
        page.getLocationInWindow(at);
        // Crops the screen to the offered square: for a page view of 1080 x 1600 at window
        // position (0, 100), side is 540 and the crop starts at x = 0 + 270 and y = 100 + 800 -
        // 270 = 630.
        Bitmap shown = Bitmap.createBitmap(screen, at[0] + side / 2, at[1] + page.getHeight() / 2 - side / 2, side, side);
        // A mean grey difference under 8 of 255 allows for small rendering differences between the
        // shared file and the screen.
        assertTrue("the area shown", difference(image(area), image(shown)) < 8);
    }

    @Test
    @Config(instrumentedPackages = "sandbox.article")
    public void mailsAndPrintsAnArticle() throws Exception {
        PdfActivity reader = openReader();
        View window = reader.getWindow().getDecorView();
        AppStart.tap(reader, window.getWidth() / 2f, window.getHeight() * 0.2f); // the article at the top of page 1
        PdfAVActivity article = (PdfAVActivity) AppStart.startNextActivity(reader);
        assertNotNull("the article opened", article);

        AppStart.tap(article, article.findViewById(R.id.pdfArticleMoreBtn));
        AppStart.tap(article, article.findViewById(R.id.pdfOverlayShareBtn));
        // The article's share is read right after the tap, with no wait in between.
        Intent mail = shared(article);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Artikel: Neue Brücke für die Altstadt", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Neue Brücke für die Altstadt\n\nDer Stadtrat hat am Montag den Bau einer neuen Fußgängerbrücke über den"
                        + " Mühlbach beschlossen. Die Arbeiten sollen im Herbst beginnen und rund ein Jahr dauern.\n\n"
                        + "Aus: Musterstadt Kurier vom 02.06.2025, Seite 1",
                mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        AppStart.tap(article, article.findViewById(R.id.pdfArticleMoreBtn));
        AppStart.tap(article, article.findViewById(R.id.pdfOverlayPrintOptionBtn));
        // The job is counted right after the tap, without waiting for it to complete; its label is
        // the article title with underscores for spaces, followed by the issue date.
        assertEquals(1, PrintSpooler.jobs().size());
        assertEquals("Neue_Brücke_für_die_Altstadt_2025-06-02", PrintSpooler.jobs().get(0).getLabel());
        assertTrue("print jobs watched", startedServices(article).contains(PrintJobMonitorService.class.getName()));
    }

    /** The classes of the services the activity started. */
    private static List<String> startedServices(Activity activity) {
        List<String> started = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so the loop drains the record and
        // a later call only sees services started after this one.
        for (Intent service; (service = shadowOf(activity).getNextStartedService()) != null; ) {
            started.add(service.getComponent().getClassName());
        }
        return started;
    }

    /** The PdfView of the page shown (the pager's current page). */
    private static PdfView pageView(Activity reader) {
        List<PdfView> views = new ArrayList<>();
        collect(reader.getWindow().getDecorView(), views);
        for (PdfView view : views) {
            // Only the page under the area tool has an active selection; when none has, the test
            // fails rather than picking some page.
            if (view.isSelectionActive()) {
                return view;
            }
        }
        throw new AssertionError("no page in the area tool");
    }

    private static void collect(View view, List<PdfView> views) {
        // Depth first, and the children of a PdfView are not searched.
        if (view instanceof PdfView) {
            views.add((PdfView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /** The reader on issue 5001's first page, its controls shown (a tap on the page). */
    private static PdfActivity openControls() throws Exception {
        PdfActivity reader = openReader();
        View window = reader.getWindow().getDecorView();
        // A tap in the middle of the page brings up the controls, with up to 10 for the overlay to
        // show.
        AppStart.tap(reader, window.getWidth() / 2f, window.getHeight() / 2f);
        assertTrue(AppStart.idleUntil(reader::isOverlayShown, 10));
        return reader;
    }

    /** The reader on issue 5001's first page, once the page is there to be tapped. */
    private static PdfActivity openReader() throws Exception {
        PdfActivity reader = AppStart.openReader(backend);
        // Up to 60 for the first page, then a fixed idle of 1, since the condition is never true.
        assertTrue(AppStart.idleUntil(() -> reader.getCurrentPage() != null, 60));
        AppStart.idleUntil(() -> false, 1);
        return reader;
    }

    /** The intent the app asked the chooser to share. */
    private static Intent shared(Activity activity) {
        // getNextStartedActivity takes the chooser out of the record, so each call of shared reads
        // the next one started.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The image a shared content URI stands for, read as the receiving app reads it. */
    private static Bitmap file(Activity activity, Uri uri) throws IOException {
        assertEquals("content", uri.getScheme());
        // The file must come through the app's FileProvider authority, the package name plus
        // ".fileprovider", as a receiving app would get it.
        assertEquals(activity.getPackageName() + ".fileprovider", uri.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            Bitmap image = BitmapFactory.decodeStream(in);
            // decodeStream returns null when the content is not an image the platform can decode.
            assertNotNull(uri.toString(), image);
            return image;
        }
    }

    private static BufferedImage image(Bitmap bitmap) {
        // TYPE_INT_RGB drops the bitmap's alpha; the pixels are copied with the bitmap's width as
        // the row stride.
        BufferedImage image = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        image.setRGB(0, 0, bitmap.getWidth(), bitmap.getHeight(), pixels, 0, bitmap.getWidth());
        return image;
    }

    /** The index of the issue's page that the image shows (the least different one). */
    private static int nearestPage(BufferedImage image) throws IOException {
        try (PDDocument issue = Loader.loadPDF(ISSUE_PDF)) {
            // Stays -1 if the issue has no pages.
            int nearest = -1;
            double least = Double.MAX_VALUE;
            for (int i = 0; i < issue.getNumberOfPages(); i++) {
                // renderImage without a scale draws the page at 72 dpi, one pixel per point; the
                // size does not matter, because difference scales both images.
                double d = difference(image, new PDFRenderer(issue).renderImage(i));
                if (d < least) {
                    least = d;
                    nearest = i;
                }
            }
            return nearest;
        }
    }

    /** The mean difference of grey (0..255) of two images, both scaled to 120 x 170. */
    private static double difference(BufferedImage a, BufferedImage b) {
        BufferedImage sa = scaled(a);
        BufferedImage sb = scaled(b);
        double sum = 0;
        for (int y = 0; y < sa.getHeight(); y++) {
            for (int x = 0; x < sa.getWidth(); x++) {
                // After the grey conversion, red, green and blue carry the same level, so the low
                // byte is the grey value.
                sum += Math.abs((sa.getRGB(x, y) & 0xff) - (sb.getRGB(x, y) & 0xff));
            }
        }
        // Divided by the 120 x 170 = 20,400 pixels, so two images that differ by 40 on a quarter
        // of their pixels give 10.
        return sum / (sa.getWidth() * sa.getHeight());
    }

    private static BufferedImage scaled(BufferedImage image) {
        BufferedImage grey = new BufferedImage(120, 170, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = grey.createGraphics();
        // Stretched to fill 120 x 170 without keeping the aspect ratio, and turned to grey as it
        // is drawn into the byte-gray image.
        g.drawImage(image, 0, 0, 120, 170, null);
        g.dispose();
        return grey;
    }
}
