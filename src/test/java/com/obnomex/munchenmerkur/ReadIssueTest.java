/*
 * Tests downloading and opening an issue against a backend started once for the class. The first
 * test grants a purchase, launches the app and checks which issues the access manager accepts. It
 * then listens on the event bus for the unpacked download, taps the first kiosk entry, and
 * compares the unpacked PDF with the backend's file. Last, it finds the page the reader draws by
 * scanning the screen for paper and print. The second test seeds interrupted downloads by hand,
 * through a private method reached by reflection, and checks that each one completes to the same
 * PDF.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.base.App;
import com.obnomex.base.DeviceSettings;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.account.ScheduleCache;
import com.obnomex.util.download.ZipEntry2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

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
 * Downloading an issue and reading it in the PDF reader, from the start against the backend
 * stand-in. The reader bought issue 5001 (stubs/backend/data/issues/5001): the stand-in's
 * purchase list, which the start loads, names it. Pages are rendered by the stand-in for the
 * native PDF engine (stubs/pdfengine).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE")
public class ReadIssueTest {

    /** The pages of the stand-in's issues are A4: 595 x 842 pt. */
    private static final float PAGE_ASPECT = 595f / 842f;

    /**
     * Shared by both tests; nothing in this class revokes a purchase that one of them grants.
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
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pages drawn for real; and a sandbox of its own
    public void aReaderWhoBoughtAnIssueTapsItAndReadsItsFirstPage() throws Exception {
        backend.grantPurchase(AppStart.ISSUE_5001);
        MainActivity activity = AppStart.launch();
        ScheduleCache access = App.getInstance().getIssueManager();
        assertTrue(access.accepts(issue(5001)));
        assertFalse("only the issue bought", access.accepts(issue(5002)));
        AtomicReference<ZipEntry2> unpacked = new AtomicReference<>();
        // The listener only records the entry handed over once a zip is unpacked; the test then
        // polls for it instead of blocking on the event.
        EventBus.register("evZipDirReady", (event, zip) -> {
            unpacked.set((ZipEntry2) zip);
            return false;
        });

        RecyclerView issues = activity.findViewById(R.id.homeFragmentMainIssuesRecyclerView);
        // Tapping the first entry of the issue list starts the download of issue 5001, which the
        // listener and the comparisons below expect.
        issues.getChildAt(0).performClick();

        assertTrue("downloaded and unpacked", AppStart.idleUntil(() -> unpacked.get() != null, 30));
        ZipEntry2 download = unpacked.get();
        // State 3 is the finished value; the second test polls for the same value.
        assertEquals(3, download.getState());
        assertArrayEquals(Files.readAllBytes(new File(AppStart.BACKEND_DATA, "issues/5001/zip/5001.pdf").toPath()),
                Files.readAllBytes(new File(download.getDir(), "5001.pdf").toPath()));
        // a read-only download goes over https and names the device
        assertTrue(download.getHint(), download.getHint().startsWith(backend.baseUrl().replace("http://", "https://"))
                && download.getHint().contains("?UDID=" + DeviceSettings.getInstance().getStableDeviceId() + "&APPID="));

        PdfActivity reader = (PdfActivity) AppStart.startNextActivity(activity);
        assertNotNull("the reader was opened", reader);
        // The engine draws asynchronously, so this polls until the screen holds a printed page set
        // apart from the grey background.
        assertTrue("page 1 drawn", AppStart.idleUntil(() -> printedPage(AppStarter.screen(reader), reader.getColor(R.color.grey)) != null, 30));
        assertEquals(0, reader.getVisiblePhysicalPages()[0]);
        Rect page = printedPage(AppStarter.screen(reader), reader.getColor(R.color.grey));
        // The area's width over height must match A4 within 0.01. For example, a page drawn 320 px
        // wide must be about 453 px high, since 320 / 0.7067 is about 453.
        assertEquals(PAGE_ASPECT, page.width() / (float) page.height(), 0.01f);
    }

    /**
     * A partial zip is resumed where it ends; a zip that arrived whole but was not unpacked yet
     * is unpacked without fetching it again.
     */
    @Test
    public void downloadsResumeAPartialZipAndUnpackAWholeOne() throws Exception {
        backend.grantPurchase(AppStart.ISSUE_5001); // bought: an issue without access downloads its preview
        backend.grantPurchase("de.wr.epaper.kurier.single.2025_06_03");
        AppStart.launch();
        PdfDocument partial = issue(5001);
        // The whole zip is read from the URL the issue names, the same bytes a full download
        // receives.
        byte[] zip = fetch(partial.getFileUrl());
        // Half the zip is left on disk as a cut-off run would leave it: of a 10,000-byte zip,
        // 5,000 bytes remain for the resume to continue from.
        interruptedDownload(partial, Arrays.copyOf(zip, zip.length / 2));
        PdfDocument whole = issue(5002);
        // The whole zip is left on disk with its entry, as if the run ended after receiving and
        // before unpacking.
        interruptedDownload(whole, fetch(whole.getFileUrl()));

        App.getInstance().downloadIssue(partial);
        assertTrue(AppStart.idleUntil(() -> App.getInstance().createDownload(partial).getState() == 3, 30));
        assertArrayEquals(Files.readAllBytes(new File(AppStart.BACKEND_DATA, "issues/5001/zip/5001.pdf").toPath()),
                Files.readAllBytes(new File(App.getInstance().createDownload(partial).getDir(), "5001.pdf").toPath()));

        // With the backend stopped, the second issue can complete only from the bytes already on
        // disk, which shows that no new fetch happens.
        backend.stop();
        App.getInstance().downloadIssue(whole);
        assertTrue(AppStart.idleUntil(() -> App.getInstance().createDownload(whole).getState() == 3, 30));
        assertArrayEquals(Files.readAllBytes(new File(AppStart.BACKEND_DATA, "issues/5002/zip/5002.pdf").toPath()),
                Files.readAllBytes(new File(App.getInstance().createDownload(whole).getDir(), "5002.pdf").toPath()));
    }

    private static PdfDocument issue(int id) {
        // Looks the issue up by id in the bundle loaded at start, so the app must have been
        // launched first.
        return App.getInstance().getAppState().getBundle().getDocumentById(id);
    }

    private static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The download of the issue as an interrupted run leaves it: its entry, and these bytes of the zip. */
    private static void interruptedDownload(PdfDocument issue, byte[] received) throws Exception {
        ZipEntry2 entry = App.getInstance().createDownload(issue);
        entry.selectEntry(0); // as a download starts: its URL chosen and the entry written
        // flush is private, so it is reached by reflection; renaming or removing it breaks this
        // test at run time, not at compile time.
        Method flush = ZipEntry2.class.getDeclaredMethod("flush");
        flush.setAccessible(true);
        flush.invoke(entry);
        // Written after the entry is flushed; newOutputStream truncates any earlier content, so
        // the pack file holds exactly these bytes.
        try (OutputStream out = Files.newOutputStream(entry.getPackFile().toPath())) {
            out.write(received);
        }
    }

    /**
     * The area of the screen that differs from the reader's background, if it holds a printed
     * page: white paper and dark print; null otherwise.
     */
    private static Rect printedPage(Bitmap screen, int background) {
        Rect area = new Rect();
        int paper = 0;
        int ink = 0;
        // Every pixel is visited, and the area grows to the smallest rectangle that holds every
        // pixel differing from the background.
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                int c = screen.getPixel(x, y);
                if (c != background) {
                    area.union(x, y, x + 1, y + 1);
                    // Pure white pixels count as paper, and pixels whose brightest channel is
                    // below 128 count as ink. For example, grey 100,100,100 is ink, and
                    // 200,200,200 is neither.
                    paper += c == Color.WHITE ? 1 : 0;
                    ink += Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c))) < 128 ? 1 : 0;
                }
            }
        }
        // Both counts are needed: at least one white pixel and more than 400 dark ones. A blank
        // white page, or a little dark print on the background alone, gives null.
        return paper > 0 && ink > 400 ? area : null;
    }
}
