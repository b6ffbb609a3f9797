/*
 * Plays an article of the bought issue 5001 through the audio service, with its media session and
 * audio output shadowed, and pauses it. It checks the JSON progress entry the app writes to its
 * preferences. It then closes the player through the notification's delete intent and starts the
 * article again to see it resume. The backend runs once for the class.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.EpaperBackend;
import de.wr.epaper.android.R;

/**
 * The position of a paused article is saved (ten seconds later, in the preferences); after the
 * player was closed by swiping its notification away, the article plays on from there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE", shadows = {ShadowMediaSessions.Session.class,
        ShadowMediaSessions.Controller.class, ShadowMediaSessions.Transport.class, ShadowAudioOutput.class})
public class PlaybackProgressTest {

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
    public void thePositionIsSavedAndRestored() throws Exception {
        backend.grantPurchase(AppStart.ISSUE_5001);
        MainActivity main = AppStart.launch();
        PdfAVActivity article = Listening.openArticle(main, 0, 5001);
        Listening.listen(article);
        AudioPlayer player = BaseMediaBrowserService.getPlayer();
        Listening.run(5000);
        main.findViewById(R.id.pauseButton).performClick();
        Listening.run(200);
        long paused = player.getCurrentPosition();
        // After 5000 of playing, the pause must fall inside the article, away from both its start
        // and its end.
        assertTrue("mid-article: " + paused + " ms", paused > 1000 && paused < 19000);

        // The run must outlast the save delay; if nothing was saved, the default "[]" parses to an
        // empty array and the length check fails.
        Listening.run(10000);
        JSONArray saved = new JSONArray(main.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("prefs_playback_progress", "[]"));
        assertEquals(1, saved.length());
        JSONObject progress = saved.getJSONObject(0);
        assertEquals("50011", progress.getString("id"));
        // Progress is stored as a fraction of 20,000 ms: a pause at 5,100 ms gives 0.255, which
        // must match within 0.001.
        assertEquals(paused / 20000.0, progress.getDouble("progress"), 0.001);

        Listening.notification().deleteIntent.send(); // swiped away
        Listening.run(200);
        Listening.services();
        Listening.run(200);
        assertNull("closed", player.getCurrentItem());
        assertNull(Listening.notification());
        assertFalse(main.findViewById(R.id.miniPlayer).isShown());

        article.findViewById(R.id.pdfOverlaySpeechPlayBtn).performClick(); // the mobile data hint came today already
        assertTrue(Listening.runUntil(player::isPlaying, 20));
        // Resuming may land up to 500 ms away from the paused position.
        assertEquals("on from where it was paused", paused, player.getCurrentPosition(), 500);
    }
}
