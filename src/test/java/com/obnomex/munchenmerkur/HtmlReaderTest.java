/*
 * Under Robolectric, with the Bote reader's app class, the test buys issue 5103 on the backend,
 * taps its kiosk row (found by date) and waits for the download to finish. It then opens the issue
 * from the downloads screen. The open helper taps the first downloads row, starts the activity the
 * app asked for and waits for the pager's adapter. Pages are identified by the file URLs their
 * WebViews last loaded. After the swipe, the reopened reader must start on the second page.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.base.App;
import com.obnomex.html.HtmlPagesActivity;
import com.obnomex.util.download.ZipEntry2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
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
 * The HTML reader from the start: the Bote's issue 5103 (filetype html) is bought and downloaded
 * from the kiosk, opens from Meine Ausgaben on page 1, a swipe shows page 2, and opened again it
 * starts on that page. WebViews draw nothing here: the test checks the file each page loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PageByPageTest.BoteReader.class, qualifiers = "de-rDE")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HtmlReaderTest {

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
    public void theHtmlIssueOpensOnItsPagesAndAgainOnThePageLastRead() throws Exception {
        backend.grantPurchase("de.wr.epaper.bote.single.2025_06_05");
        MainActivity activity = AppStart.launch();
        RecyclerView kiosk = activity.findViewById(R.id.homeFragmentMainIssuesRecyclerView);
        // The kiosk row is the position of that date in the list of kiosk dates.
        kiosk.getChildAt(AppStart.kioskDates(activity).indexOf("Donnerstag, 5.Juni 2025")).performClick();
        ZipEntry2 download = App.getInstance().createDownload(App.getInstance().getAppState().getBundle().getDocumentById(5103));
        // The download must reach state 3 within the wait.
        assertTrue("downloaded", AppStart.idleUntil(() -> download.getState() == 3, 30));
        File issueDir = download.getDir();
        // Unlike the PDF issue in the downloads test, this download asks for no reader from the
        // kiosk.
        assertNull("the kiosk asks for no reader", shadowOf(activity).getNextStartedActivity());
        SettingsJobsTest.openMenu(activity);
        SettingsJobsTest.click(activity, R.id.menu_btn_donwloads);

        HtmlPagesActivity reader = open(activity);
        ViewPager pager = reader.findViewById(R.id.viewPager);
        // The reader opens on index 0, the first page.
        assertEquals(0, pager.getCurrentItem());
        // Both pages' WebViews have loaded their files; loaded() sorts the URLs, so page1 comes
        // before page2.
        List<String> pages = List.of(Uri.fromFile(new File(issueDir, "page1.html")).toString(), Uri.fromFile(new File(issueDir, "page2.html")).toString());
        assertEquals(pages, loaded(pager));
        ReaderTouch.swipe(reader, 280, 40, 200);
        // The swipe has moved the pager to the second page, index 1.
        assertEquals(1, pager.getCurrentItem());
        AppStarter.savePng(reader, new File("target/html-reader.png"));
        reader.onBackPressed();
        // Back finishes the reader, so the next open starts a new activity.
        assertTrue(reader.isFinishing());

        HtmlPagesActivity again = open(activity);
        // The reopened reader starts on the page the swipe reached.
        assertEquals("the page last read", 1, ((ViewPager) again.findViewById(R.id.viewPager)).getCurrentItem());
    }

    /** Taps the issue in Meine Ausgaben and starts the reader the app asks for. */
    private static HtmlPagesActivity open(MainActivity activity) throws ClassNotFoundException {
        RecyclerView grid = activity.findViewById(R.id.dlGrid);
        AppStart.tap(activity, grid.getChildAt(0));
        assertTrue("reader asked for", AppStart.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10));
        // Robolectric only recorded the intent; startNextActivity creates the reader from it.
        HtmlPagesActivity reader = (HtmlPagesActivity) AppStart.startNextActivity(activity);
        assertTrue("pages loaded", AppStart.idleUntil(() -> ((ViewPager) reader.findViewById(R.id.viewPager)).getAdapter() != null, 10));
        AppStart.frames(reader, 200);
        return reader;
    }

    /** The files the pages' WebViews loaded (WebViews are not laid out here), in order. */
    private static List<String> loaded(ViewPager pager) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            urls.add(shadowOf((WebView) pager.getChildAt(i)).getLastLoadedUrl());
        }
        // Sorted so the result does not depend on the order of the pager's children.
        Collections.sort(urls);
        return urls;
    }
}
