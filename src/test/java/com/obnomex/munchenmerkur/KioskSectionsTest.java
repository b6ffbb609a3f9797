/*
 * Runs three independent tests on a tall screen against one shared backend serving unmodified
 * data. Each test launches its own MainActivity and checks one section. The first covers the two
 * supplement lists, their item texts and covers, and where a tap leads. The second covers the
 * advert image and its link, and the third the embedded widget's URL and the JavaScript bridge
 * that opens and closes a document viewer. cover returns null until an image holds a bitmap, which
 * lets the tests poll on it.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.base.App;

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
 * The kiosk's sections below the issues, from the start against the stand-in (a phone tall
 * enough to show them all): the supplements and leaflets of the Kurier (groups BLG and PRP of
 * the catalog), the advert of the config's advertisements, and the Weekli widget. Each test runs
 * in a sandbox of its own (instrumentedPackages), as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE-w360dp-h1100dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KioskSectionsTest {

    /**
     * Shared by all tests, and nothing edits its data, so no temporary copy is made.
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
    @Config(instrumentedPackages = "sandbox.supplements")
    public void supplementsAndLeafletsShowAndOpenAsTheCodeDoes() throws Exception {
        MainActivity activity = AppStart.launch();
        RecyclerView supplements = activity.findViewById(R.id.homeFragmentBeilagenRecyclerView);
        RecyclerView leaflets = activity.findViewById(R.id.homeFragmentLeafletRecyclerView);
        // getChildCount counts only bound views, so one each means each list holds a single entry
        // on this tall screen.
        assertEquals(1, supplements.getChildCount());
        assertEquals(1, leaflets.getChildCount());
        View supplement = supplements.getChildAt(0);
        View leaflet = leaflets.getChildAt(0);
        assertEquals("Garten und Freizeit", text(supplement, R.id.itemHomeSupplementsPdfNameText));
        assertEquals("Dienstag, 03.06.25", text(supplement, R.id.itemHomeSupplementsPdfDateText));
        assertEquals("Baumarkt Angebote", text(leaflet, R.id.itemHomeSupplementsPdfNameText));
        // The leaflet's date text spans two lines, a range rather than a single day.
        assertEquals("Mo., 02.06.2025 -\nSo., 08.06.2025", text(leaflet, R.id.itemHomeSupplementsPdfDateText));
        // Covers load asynchronously, so the screenshot that follows shows them only once both
        // bitmaps are set.
        assertTrue("covers", AppStart.idleUntil(() -> cover(supplement) != null && cover(leaflet) != null, 20));
        AppStarter.savePng(activity, new File("target/kiosk.png"));

        // the supplement has no products: the Kurier's issue of its day (5002, not bought) is offered
        supplement.performClick();
        assertTrue("buy screen", AppStart.idleUntil(() -> activity.getCurrentFragment() instanceof BuyReadFragment, 10));
        // The buy screen's argument names the issue it offers: the day's main issue, not the
        // supplement itself.
        assertEquals(5002, activity.getCurrentFragment().getArguments().getInt("buyArgMainIssueId"));
        // Back returns to the kiosk, and the idle lets that fragment transaction finish before the
        // next tap.
        activity.onBackPressed();
        AppStart.idleUntil(() -> false, 1);

        // leaflets are free: a tap downloads it, and the app opens it in the reader
        leaflets.getChildAt(0).performClick();
        // A limit of 60, because the leaflet is downloaded before the reader is started.
        assertTrue("reader asked for", AppStart.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 60));
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(5301, reader.getIntExtra("PDF_ISSUE_ID", 0));
        // createDownload is called with the document from the current bundle, so this reads the
        // entry for the leaflet that was just fetched.
        assertEquals(3, App.getInstance().createDownload(App.getInstance().getAppState().getBundle().getDocumentById(5301)).getState());
    }

    @Test
    public void theAdvertShowsAndItsTapOpensItsLink() {
        MainActivity activity = AppStart.launch();
        ImageView advert = activity.findViewById(R.id.homeFragmentAdvert);
        // phone portrait: the config's link of position 2, its image from the stand-in
        assertTrue("advert image", AppStart.idleUntil(() -> advert.isShown() && cover(advert) != null, 20));
        // Samples one pixel near the corner to tell which advert image was loaded.
        assertEquals(Color.rgb(0x2a, 0x5d, 0xa8), cover(advert).getPixel(1, 1)); // images/ad-2.png

        advert.performClick();
        // The click starts the activity at once, so the intent can be taken without idling.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertNotNull(view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The expected link is built from the backend's base URL, so it follows wherever the
        // backend runs.
        assertEquals(backend.baseUrl() + "/html/impressum.html", view.getDataString());
    }

    @Test
    @Config(instrumentedPackages = "sandbox.weekli")
    public void theWeekliWidgetLoadsItsRegionAndItsPageOpensADocument() throws Exception {
        MainActivity activity = AppStart.launch();
        WebView widget = activity.findViewById(R.id.weekli_web_view);
        assertTrue(widget.isShown());
        // weekli_widget_url with the flavour's key and the region the config maps the Kurier (101) to
        assertEquals("https://weekli-widget.invalid/widget?key=musterverlag&region=musterstadt&paddingLeft=40&paddingRight=40",
                shadowOf(widget).getLastLoadedUrl());

        // the widget's page calls the app's bridge (on the WebView's JavaScript thread) to show an offer
        String offer = "https://weekli-widget.invalid/document/7?page=1";
        // The interface is fetched under the name the app registered it with, and the cast fails
        // if another object is there.
        WeekliWebInterface bridge = (WeekliWebInterface) shadowOf(widget).getJavascriptInterface("WeekliWebInterface");
        // The call runs on a separate thread, as page JavaScript calls it off the main thread.
        // Joining it ensures the call has returned before the main looper is idled to apply the
        // fragment change.
        Thread page = new Thread(() -> bridge.openDocumentViewer(offer, 1, 2));
        page.start();
        page.join();
        assertTrue("document viewer", AppStart.idleUntil(() -> activity.getCurrentFragment() instanceof WebViewFragment, 10));
        // The viewer's own WebView is looked up inside the new fragment's view.
        WebView viewer = activity.getCurrentFragment().getView().findViewById(R.id.in_app_web_view);
        assertEquals(offer, shadowOf(viewer).getLastLoadedUrl());

        // its page closes it again through the same bridge
        WeekliWebInterface viewerBridge = (WeekliWebInterface) shadowOf(viewer).getJavascriptInterface("WeekliWebInterface");
        // Uses the viewer's own bridge instance, the one its page would call.
        page = new Thread(viewerBridge::closeDocumentViewer);
        page.start();
        page.join();
        // Checks only that the viewer has gone, not which fragment replaced it.
        assertTrue("back in the kiosk", AppStart.idleUntil(() -> !(activity.getCurrentFragment() instanceof WebViewFragment), 10));
    }

    /**
     * Trims so that surrounding whitespace in the layout text does not affect comparisons; the
     * cast fails if the id is not a TextView.
     */
    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString().trim();
    }

    /**
     * Accepts either the ImageView itself, as for the advert, or an item that holds the supplement
     * cover. It returns null for any drawable that is not a bitmap, so callers can poll until the
     * real image has loaded.
     */
    private static Bitmap cover(View item) {
        ImageView image = item instanceof ImageView ? (ImageView) item : item.findViewById(R.id.itemHomeSupplementsCoverImg);
        Drawable cover = image.getDrawable();
        return cover instanceof BitmapDrawable ? ((BitmapDrawable) cover).getBitmap() : null;
    }
}
