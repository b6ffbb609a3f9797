/*
 * Opens the reader on page 2 of the purchased issue and taps each media overlay in turn, at the
 * centre of the rect of each annotation the reader lists for the page. Links become view intents,
 * the video goes through a chooser, and the page link moves the reader; reaching page 3 starts the
 * HTML5 activity. Because the WebView runs nothing, a helper plays the client callbacks itself:
 * finished when the local file exists, an error otherwise. The error must raise a dialog whose
 * button closes the HTML5 activity.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obnomex.p4p.media.Media;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfReaderActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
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
 * Rich media on the pages of issue 5001 (stubs/backend/data/issues/5001/zip/media.json), from the
 * start against the backend stand-in: page 2 holds a link, a video and a link to page 3, page 3
 * an HTML5 quiz, which opens when the page is shown, and an HTML5 item whose files the issue
 * lacks. WebViews run no pages here: the test does what the WebView would with the file it was
 * given (finished when the file is there, an error when not).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE-w360dp-h640dp-xhdpi")
public class RichMediaTest {

    /**
     * The screen showing the error message over the HTML5 page is saved here.
     */
    static final File MEDIA = new File("target/rich-media.png");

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
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the overlays are drawn where the page is tapped
    public void tapsOnMediaOverlaysOpenTheirContentAndAMissingTargetGetsAnError() throws Exception {
        PdfActivity reader = AppStart.openReader(backend);
        // Jumps straight to raw page index 1, page 2, without swiping, then lets the move settle.
        reader.goToRawPage(new int[] {1}, false);
        AppStart.frames(reader, 500);
        // The list index picks each overlay: items 1 to 3 are the link, the video and the page
        // link, and item 0 is not tapped.
        List<Media> page2 = PdfReaderActivity.getAnnotationsForPage(1);

        tap(reader, page2.get(1));
        Intent link = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.example.org/kurier/wochenmarkt", link.getDataString());

        tap(reader, page2.get(2));
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals("the video: another app, after asking", Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(reader.getText(R.string.mediaOpenPrompt), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent video = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://video.example.org/kurier/wochenmarkt", video.getDataString());
        assertEquals("video/*", video.getType());

        tap(reader, page2.get(3));
        assertEquals("the page link went to page 3", 2, reader.getVisiblePhysicalPages()[0]);
        // The quiz activity is read from the shadow's started activities, since reaching page 3 is
        // what started it.
        Activity quiz = AppStart.startNextActivity(reader);
        assertTrue("page 3 opened its HTML5 quiz", quiz instanceof PdfHTML5Activity);
        File index = new File(Uri.parse(quiz.getIntent().getStringExtra("EXTRA_URI")).getPath());
        assertTrue(new String(Files.readAllBytes(index.toPath()), "UTF-8").contains("Quiz zum Kurier-Lauf"));
        WebView web = quiz.findViewById(R.id.html5_web_view);
        // The WebView was given the extracted index file as a file URI.
        assertEquals(Uri.fromFile(index).toString(), load(web));
        // The progress view is hidden once the page has finished.
        assertEquals(View.INVISIBLE, quiz.findViewById(R.id.html5_progress).getVisibility());
        quiz.onBackPressed();
        assertTrue(quiz.isFinishing());

        // Item 2 on page 3 is the HTML5 item whose files the issue lacks.
        tap(reader, PdfReaderActivity.getAnnotationsForPage(2).get(2));
        Activity survey = AppStart.startNextActivity(reader);
        assertTrue(survey instanceof PdfHTML5Activity);
        load(survey.findViewById(R.id.html5_web_view));
        AlertDialog error = (AlertDialog) AppStart.dialog();
        assertNotNull("the missing page is reported", error);
        assertTrue(((TextView) error.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Die Seite konnte nicht geladen werden"));
        AppStarter.savePng(survey, MEDIA);
        // The neutral button dismisses the message, and the activity must then finish within 2
        // units of idling.
        error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue("closing the message closes the page", AppStart.idleUntil(survey::isFinishing, 2));
    }

    /** A finger tap on the middle of the media's overlay on the page shown. */
    private static void tap(PdfActivity reader, Media media) {
        RectF at = media.getPageRect();
        ReaderPages.tap(reader, at.centerX(), at.centerY());
    }

    /**
     * The WebView loads the file it was given: its client hears the page start, then finish, or
     * the error a missing file gives. Returns the URL.
     */
    private static String load(WebView web) {
        String url = shadowOf(web).getLastLoadedUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        // The file on disk decides which callback is played, so the outcome follows what the
        // extracted issue contains.
        if (new File(Uri.parse(url).getPath()).isFile()) {
            client.onPageFinished(web, url);
        } else {
            client.onReceivedError(web, WebViewClient.ERROR_FILE_NOT_FOUND, "net::ERR_FILE_NOT_FOUND", url);
        }
        // Drains the work the callbacks posted, such as showing the error dialog, before the
        // caller looks for it.
        AppStart.idleUntil(() -> false, 1);
        return url;
    }
}
