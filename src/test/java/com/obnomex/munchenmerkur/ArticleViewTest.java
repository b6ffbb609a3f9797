/*
 * Opens the reader for issue 5001 with the backend running, waits for the article template and
 * taps the first annotated article on page 1. It then drives the resulting PdfAVActivity: it
 * checks the HTML loaded into its WebView, calls onPageFinished by hand to check the injected
 * script, swipes to the next article and raises the font size. Finally it closes that activity and
 * opens an article again to see the chosen size kept. openArticleOfPage1 turns the reader's
 * started intent into a real activity, shownArticle finds the WebView of the pager's current
 * fragment, and swipeLeft synthesises a drag gesture.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.media.Media;
import com.obnomex.pdf.PdfPageFragment;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderActivity;

import java.io.File;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import backend.EpaperBackend;
import de.wr.epaper.android.R;

/**
 * An article of issue 5001 in the text view (PdfAVActivity), from the start against the backend
 * stand-in: the app loads the article template the stand-in serves (avTemplateZipAndroidUrl), a
 * tap on the article on page 1 opens it, filled into the template, a swipe shows the next
 * article, and the font size chosen is kept for the next article opened. WebViews run no pages
 * here: the test tells the article's client that the page finished, as the WebView would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE-w360dp-h640dp-xhdpi")
public class ArticleViewTest {

    static final File ARTICLE = new File("target/article.png");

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
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the article's overlay is drawn where the page is tapped
    public void anArticleOpensInTheTextViewSwipesToTheNextAndKeepsItsFontSize() throws Exception {
        PdfActivity reader = AppStart.openReader(backend);
        // The template is unpacked in the background; its index.html marks the directory as ready.
        assertTrue("the template was loaded", AppStart.idleUntil(() -> new File(PdfReader.getTemplateDir(), "index.html").isFile(), 10));
        ActivityController<PdfAVActivity> text = openArticleOfPage1(reader);
        PdfAVActivity view = text.get();

        WebView web = shownArticle(view);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        // The base URL is the template directory, so relative references in the article HTML
        // resolve into the unpacked template.
        assertEquals("file://" + PdfReader.getTemplateDir().getAbsolutePath() + "/", page.baseUrl);
        assertTrue(page.data, page.data.contains("<p class=\"resort\">Titelseite</p>\n<h1>Neue Brücke für die Altstadt</h1>"));
        assertTrue(page.data.contains("body { font-size:166%; }"));
        // The client answers the finished page by loading a javascript: URL, which the shadow
        // records as the last loaded URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, page.baseUrl);
        String script = shadowOf(web).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:WebViewApp.setAVDataField('docTitle', 'Musterstadt Kurier');"));
        assertTrue(script.contains("WebViewApp.setAVDataField('title', 'Neue Brücke für die Altstadt');"));
        assertTrue(script.endsWith("WebViewApp.run();\n"));

        ViewPager pager = view.findViewById(R.id.pdfArticleViewPager);
        swipeLeft(view, pager);
        // One swipe moves the pager exactly one item.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(shadowOf(shownArticle(view)).getLastLoadDataWithBaseURL().data.contains("<h1>Wochenmarkt zieht auf den Rathausplatz</h1>"));

        AppStart.tap(view, view.findViewById(R.id.pdfArticleMoreBtn));
        // The More button shows the font options; FontMax raises the size one step, from 166% to
        // 180%.
        AppStart.tap(view, view.findViewById(R.id.pdfArticleFontMax));
        assertTrue("one step bigger", shadowOf(shownArticle(view)).getLastLoadDataWithBaseURL().data.contains("body { font-size:180%; }"));
        AppStarter.savePng(view, ARTICLE);
        view.onBackPressed();
        // The activity is taken through to destroy, so that the next article opens in a fresh
        // instance and the size must come from kept state, not from this one.
        text.pause().stop().destroy();

        PdfAVActivity next = openArticleOfPage1(reader).get();
        assertTrue("the size chosen before", shadowOf(shownArticle(next)).getLastLoadDataWithBaseURL().data.contains("body { font-size:180%; }"));
    }

    /** Taps the article on page 1; the text view it asks for, started as Android would. */
    private static ActivityController<PdfAVActivity> openArticleOfPage1(PdfActivity reader) {
        AppStart.frames(reader, 500);
        // The first annotation of page index 0 gives the rectangle whose centre is tapped.
        Media article = PdfReaderActivity.getAnnotationsForPage(0).get(0);
        RectF at = article.getPageRect();
        ReaderPages.tap(reader, at.centerX(), at.centerY());
        // The reader's intent is only recorded; building the activity from it with setup starts
        // the text view as Android would.
        ActivityController<PdfAVActivity> text = Robolectric.buildActivity(PdfAVActivity.class,
                shadowOf(reader).getNextStartedActivity()).setup();
        AppStart.frames(text.get(), 500);
        return text;
    }

    /** The WebView of the article the pager shows. */
    private static WebView shownArticle(PdfAVActivity view) {
        ViewPager pager = view.findViewById(R.id.pdfArticleViewPager);
        for (Fragment f : view.getSupportFragmentManager().getFragments()) {
            // The fragment is matched on pageIdx; if the current page's fragment does not exist
            // yet, null is returned.
            if (f instanceof PdfPageFragment && ((PdfPageFragment) f).pageIdx == pager.getCurrentItem()) {
                return ((PdfPageFragment) f).getWebView();
            }
        }
        return null;
    }

    /** A finger swipes across the view from right to left. */
    private static void swipeLeft(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f;
        // The drag runs at mid height from 80% to 20% of the view's width.
        float from = at[0] + view.getWidth() * 0.8f;
        float to = at[0] + view.getWidth() * 0.2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        // Ten MOVE events, each after about one frame, give the pager a drag with a velocity
        // before the UP completes it.
        for (int i = 1; i <= 10; i++) {
            AppStart.frames(activity, 16);
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to, y, 0));
        // The longer wait lets the pager's settle animation finish before the current item is
        // read.
        AppStart.frames(activity, 800);
    }
}
