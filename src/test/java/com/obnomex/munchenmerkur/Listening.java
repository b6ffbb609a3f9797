/*
 * Static steps shared by the audio tests, all acting on AppStart's app and its media browser
 * service. openArticle must run first: it starts the reader and the article view and feeds the
 * service its started intents, and only then can listen press play. Time moves through step, which
 * advances the main looper and also sleeps the same span. That way looper-driven audio output and
 * the player's real-time threads keep pace, and run and runUntil are loops over step.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.audio.content.AudioContentManager;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.munchenmerkur.audio.MMMediaBrowserService;
import com.obnomex.pdf.PdfReaderActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import de.wr.epaper.android.R;

/**
 * The steps of the audio tests (ListenToArticlesTest ...), from the start with a bought issue:
 * the issue opened in the reader, an article of it in the article view, its speech button.
 * Their @Config adds the test-side stand-ins ShadowMediaSessions and ShadowAudioOutput. The article
 * view opens as a tap on a page's article opens it (the reader's handleAnnotationClick); the
 * media browser service gets the intents the app starts it with as Android would hand them on
 * (Robolectric only records them).
 */
final class Listening {

    /** The single-issue product of issue 5002 (stubs/backend/data/issues/5002/issue.json). */
    static final String ISSUE_5002 = "de.wr.epaper.kurier.single.2025_06_03";

    /**
     * Not instantiable; the class only holds static helpers.
     */
    private Listening() {
    }

    /**
     * Taps the issue (id) at that place of the kiosk and, once the reader opened it, the article of
     * its first page; the issue's audio list is asked for on the way (download, opening).
     */
    static PdfAVActivity openArticle(MainActivity main, int place, int issue) throws ClassNotFoundException {
        RecyclerView issues = main.findViewById(R.id.homeFragmentMainIssuesRecyclerView);
        issues.getChildAt(place).performClick();
        // A limit of 60, because the issue is downloaded before the reader intent appears.
        AppStart.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 60);
        PdfActivity reader = (PdfActivity) AppStart.startNextActivity(main);
        // Opening the issue starts the service, and handing it those intents makes it load the
        // issue's audio list.
        services();
        // The cast assumes the service's content loader is an AudioContentManager.
        AudioContentManager lists = (AudioContentManager) AppStart.service.getContentLoader();
        // The result is ignored. With no audio list for the issue, getItemsForDocument stays null,
        // and this waits out the limit before the method carries on.
        AppStart.idleUntil(() -> lists.getItemsForDocument(issue) != null, 5);

        // Passing the first page's media annotation goes through the same handling as a tap on
        // that page's article.
        reader.handleAnnotationClick(PdfReaderActivity.annotations.getMediaForPage(0));
        PdfAVActivity article = (PdfAVActivity) AppStart.startNextActivity(reader);
        // The condition is never true, so this idles one full unit and lets the article view start
        // before its service intents are drained.
        AppStart.idleUntil(() -> false, 1);
        services(); // the article view asks for the issue's audio items
        AppStart.idleUntil(() -> false, 1);
        return article;
    }

    /** Taps the speech button, then "Trotzdem anhören" in the mobile data hint, until the player plays. */
    static void listen(PdfAVActivity article) {
        article.findViewById(R.id.pdfOverlaySpeechPlayBtn).performClick();
        AppStart.idleUntil(() -> false, 1);
        // The hint appears because Robolectric's network is mobile; learnMoreButton is the
        // dialog's button for listening anyway.
        assertNotNull("the mobile data hint (Robolectric's network is mobile)", AppStart.dialog());
        AppStart.dialog().findViewById(R.id.learnMoreButton).performClick();
        // runUntil rather than idleUntil, because playback needs real time to pass alongside the
        // looper.
        assertTrue("playing", runUntil(() -> BaseMediaBrowserService.getPlayer().isPlaying(), 20));
    }

    /** Hands the intents the app started the media browser service with to the service. */
    static void services() {
        Application app = RuntimeEnvironment.getApplication();
        // Drains every recorded start, so intents for other services are dropped too; only those
        // for MMMediaBrowserService reach AppStart.service, in the order they were started.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getComponent().getClassName().equals(MMMediaBrowserService.class.getName())) {
                // Every intent is delivered with flags 0 and start id 1.
                AppStart.service.onStartCommand(i, 0, 1);
            }
        }
    }

    /**
     * Lets the milliseconds pass on the app's clock in steps of 20 ms, each as long in real time:
     * the player's threads run in real time, its audio output plays by the app's clock.
     */
    static void run(int millis) {
        // Rounds up to whole 20 ms steps: 500 gives 25 steps, and 30 gives 2.
        for (int t = 0; t < millis; t += 20) {
            step();
        }
    }

    /** Runs the clock on until the condition holds or the seconds (of real time) are over; returns the condition. */
    static boolean runUntil(BooleanSupplier condition, int seconds) {
        // The deadline is in wall-clock time, and seconds is widened to long before multiplying.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            step();
        }
        // Evaluates once more, so a condition met in the last step still counts even if the
        // deadline has passed.
        return condition.getAsBoolean();
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interruption ends the wait with an unchecked exception, so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    /** The player's notification, or null. */
    static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by the id R.id.mediaPlayer; null if nothing is posted under that id.
        return shadowOf(manager).getNotification(R.id.mediaPlayer);
    }

    static List<String> actions(Notification notification) {
        List<String> titles = new ArrayList<>();
        // The titles keep the order of the notification's actions.
        for (Notification.Action a : notification.actions) {
            titles.add(a.title.toString());
        }
        return titles;
    }

    static String text(Activity activity, int id) {
        // The cast fails if the view is not a TextView, and unlike KioskSectionsTest.text the
        // result is not trimmed.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
