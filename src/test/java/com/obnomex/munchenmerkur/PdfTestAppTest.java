/*
 * Drives the PDF test app under Robolectric against an EpaperBackend that runs once for the whole
 * class. It is started before the first test and stopped after the last. One test launches the
 * main screen and reads every title the grid's adapter can build. The other two write a file into
 * a per-test temporary folder and send it as a VIEW intent that the package manager resolves to
 * FileOpenerActivity, then tap its open button and follow the reader it starts. The static printed
 * check, shared with PdfTestReadTest, tells a drawn page from an empty window.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.GridView;
import android.widget.TextView;

import com.obnomex.R;
import com.obnomex.base.App;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdftest.FileOpenerActivity;
import com.obnomex.pdftest.PdfTestMainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.EpaperBackend;

/**
 * The second app, the PDF test app, from its start (PdfTestStarter: its manifest src/pdftest,
 * PdfTestApp pointed at the backend stand-in by its setting): the issue grid of its account,
 * and FileOpenerActivity opening a local file given in a VIEW intent (PdfTestReadTest: reading an
 * issue of the grid, in a JVM of its own as each start of the app's main screen).
 */
@RunWith(PdfTestStarter.Runner.class)
@Config(application = PdfTestStarter.StandIn.class, qualifiers = "de-rDE")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfTestAppTest {

    /**
     * Static because JUnit's class hooks are static; every test of the class talks to the same
     * backend, so whatever one test leaves on it is seen by the next.
     */
    private static EpaperBackend backend;

    /**
     * A fresh folder for each test, deleted after it, so files written here never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder files = new TemporaryFolder();

    @BeforeClass
    public static void startBackend() throws IOException {
        backend = AppStart.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void theStartShowsTheIssuesOfItsAccount() {
        PdfTestMainActivity activity = PdfTestStarter.launch();

        assertEquals("com.obnomex.p4plib", App.getInstance().getAppState().getAccount().getAppId());
        GridView grid = PdfTestStarter.grid(activity);
        List<String> titles = new ArrayList<>();
        // Views are built from the adapter for every position rather than read from the grid's
        // children, because a GridView only holds child views for the cells on screen; a null
        // convertView makes each view new.
        for (int i = 0; i < grid.getCount(); i++) {
            titles.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.titleText)).getText().toString());
        }
        assertEquals("all issues of the account", App.getInstance().getAppState().getPages().size(), grid.getCount());
        assertTrue(titles.toString(), titles.contains("Musterstadt Kurier\n02.06.2025 / 9,8 KB"));
        // Only the prefix is fixed for this issue, so anything after the slash is accepted.
        assertTrue(titles.toString(), titles.stream().anyMatch(t -> t.startsWith("Musterland Bote\n04.06.2025 / ")));
    }

    @Test
    public void theFileOpenerOpensAPdfFileInTheReader() throws Exception {
        File pdf = files.newFile("Testseiten.pdf");
        // Two A4 pages, each with its number in 48 pt Helvetica Bold, 72 pt from the left and 700
        // pt up from the bottom edge, so the reader has dark text to draw; the save happens inside
        // the try, so the document is closed only after it is written.
        try (PDDocument document = new PDDocument()) {
            for (int i = 1; i <= 2; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                    text.beginText();
                    text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 48);
                    text.newLineAtOffset(72, 700);
                    text.showText("Testseite " + i);
                    text.endText();
                }
            }
            document.save(pdf);
        }

        FileOpenerActivity opener = openWithApp(pdf);
        assertEquals(pdf.getAbsolutePath(), ((TextView) opener.findViewById(R.id.file_path)).getText().toString());
        AppStart.tap(opener, opener.findViewById(R.id.open_button));
        PdfReaderActivity reader = (PdfReaderActivity) AppStart.startNextActivity(opener);

        assertNotNull("the reader was opened", reader);
        // The page is drawn asynchronously, so the screen is sampled again and again until printed
        // finds text or the wait of 10 runs out.
        assertTrue("page 1 drawn", AppStart.idleUntil(() -> printed(AppStarter.screen(reader)), 10));
        assertEquals(pdf.getAbsolutePath(), reader.getIntent().getStringExtra("PDF_TITLE"));
        // Visible pages count from zero, so 0 is the first page.
        assertEquals(0, reader.getVisiblePhysicalPages()[0]);
        assertEquals(2, PdfReaderActivity.getActiveDocument().getPageCount());
    }

    /** A file sent as a PDF that isn't one: the reader can't open it and closes again. */
    @Test
    public void aFileThatIsNoPdfClosesTheReaderAgain() throws Exception {
        File notPdf = files.newFile("Notizen.pdf");
        Files.write(notPdf.toPath(), "Keine PDF-Datei, nur Text.".getBytes(StandardCharsets.UTF_8));

        FileOpenerActivity opener = openWithApp(notPdf);
        AppStart.tap(opener, opener.findViewById(R.id.open_button));
        PdfReaderActivity reader = (PdfReaderActivity) AppStart.startNextActivity(opener);
        // The wait's result is not used; the assertion below reports whether the reader ended up
        // finishing.
        AppStart.idleUntil(reader::isFinishing, 10);

        assertTrue("the reader closed", reader.isFinishing());
        assertEquals(null, PdfReaderActivity.getActiveDocument());
        assertEquals(notPdf.getAbsolutePath(), ((TextView) opener.findViewById(R.id.file_path)).getText().toString());
    }

    /** The VIEW intent of a PDF file as another app sends it, resolved and started as Android would. */
    private static FileOpenerActivity openWithApp(File file) {
        Application app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf");
        // Resolving through the package manager checks the manifest's intent filter for the PDF
        // type; null means no activity of the app claims it.
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        assertNotNull("an activity of the app takes the PDF", target);
        // Setting the resolved class makes the intent explicit, as Android does before starting
        // the chosen activity; setup() then takes the activity through create, start and resume.
        view.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        assertEquals(FileOpenerActivity.class.getName(), target.activityInfo.name);
        return Robolectric.buildActivity(FileOpenerActivity.class, view).setup().get();
    }

    /** True when the window shows dark print (a page's text), not only the reader's empty grey. */
    static boolean printed(Bitmap screen) {
        // Every second pixel in both directions is sampled, a quarter of the screen. A sample
        // counts as dark when its red, green and blue add up to under 200, so (60, 60, 60) at 180
        // counts, while a mid grey (128, 128, 128) at 384 does not. More than 20 dark samples mean
        // text was drawn, and alpha is ignored.
        int dark = 0;
        for (int y = 0; y < screen.getHeight(); y += 2) {
            for (int x = 0; x < screen.getWidth(); x += 2) {
                int c = screen.getPixel(x, y);
                dark += Color.red(c) + Color.green(c) + Color.blue(c) < 200 ? 1 : 0;
            }
        }
        return dark > 20;
    }
}
