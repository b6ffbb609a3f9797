/*
 * Grants issue 5002 and opens the article of this second kiosk entry. It then checks that no audio
 * list was stored, that no content broadcast went out, and that the speech button is shown yet
 * disabled. A tap on it followed by half a second of app time must bring no dialog, notification
 * or mini player.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.obnomex.audio.content.AudioContentManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.EpaperBackend;
import de.wr.epaper.android.R;

/** An issue the stand-in has no audio list for (404): its article view offers no speech, nothing plays. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE", shadows = {ShadowMediaSessions.Session.class,
        ShadowMediaSessions.Controller.class, ShadowMediaSessions.Transport.class, ShadowAudioOutput.class})
public class NoAudioListTest {

    private static EpaperBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = AppStart.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void anIssueWithoutAudioListOffersNoSpeech() throws Exception {
        // Uses Listening's product id, so the kiosk shows 5002 as bought.
        backend.grantPurchase(Listening.ISSUE_5002);
        MainActivity main = AppStart.launch();
        // Place 1 is the kiosk's second entry, issue 5002.
        PdfAVActivity article = Listening.openArticle(main, 1, 5002);

        assertNull(((AudioContentManager) AppStart.service.getContentLoader()).getItemsForDocument(5002));
        // Matched by suffix, since the action carries a prefix before .p4paudio.CONTENT_RECEIVED.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .noneMatch(i -> i.getAction().endsWith(".p4paudio.CONTENT_RECEIVED")));
        View speech = article.findViewById(R.id.pdfOverlaySpeechPlayBtn);
        assertTrue(speech.isShown());
        assertFalse(speech.isEnabled());
        // Tapped even though it is disabled, to show that nothing follows from it.
        AppStart.tap(article, speech);
        // 500 ms on the app's clock, each 20 ms step also slept in real time, which leaves any
        // play request time to surface.
        Listening.run(500);
        assertNull(AppStart.dialog());
        assertNull(Listening.notification());
        assertFalse(main.findViewById(R.id.miniPlayer).isShown());
    }
}
