package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.munchenmerkur.audio.MMFullPlayerActivity;

import java.io.File;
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
 * Listening to an article, from the start with the bought issue 5001 open in the reader (as
 * -Dstart.read=true starts): the article view's speech button has the media browser service play
 * the article's recording, which the stand-in's audio list (p4pAudio download/list_v2) names, with
 * ExoPlayer; the notification and the mini player of the main screen show it (its picture:
 * target/mini-player.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE", shadows = {ShadowMediaSessions.Session.class,
        ShadowMediaSessions.Controller.class, ShadowMediaSessions.Transport.class, ShadowAudioOutput.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListenToArticlesTest {

    // A path relative to the working directory, written over on each run by savePng below.
    static final File MINI_PLAYER = new File("target/mini-player.png");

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
    public void aReaderListensToAnArticleFromItsSpeechButton() throws Exception {
        backend.grantPurchase(AppStart.ISSUE_5001);
        MainActivity main = AppStart.launch();
        PdfAVActivity article = Listening.openArticle(main, 0, 5001);
        Listening.listen(article);

        AudioPlayer player = BaseMediaBrowserService.getPlayer();
        assertEquals(backend.baseUrl() + "/audio/files/5001/1.wav", player.getCurrentItem().getUri().toString());
        assertEquals("the stand-in's file read: 20 s", 20000, player.getDuration());
        Notification notification = Listening.notification();
        assertEquals("Neue Brücke für die Altstadt", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // While playing, the middle action is Pause. The paused state in AudioControlsTest shows
        // only "Abspielen" instead.
        assertEquals(List.of("Zurück", "Pause", "Weiter"), Listening.actions(notification));
        assertEquals("a tap opens the full player", MMFullPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(main.findViewById(R.id.miniPlayer).isShown());
        assertEquals("Neue Brücke für die Altstadt", Listening.text(main, R.id.titleText));
        assertEquals("Titelseite", Listening.text(main, R.id.controlsSubtitle));
        assertTrue(main.findViewById(R.id.pauseButton).isShown());
        assertTrue("the article view shows its pause button", article.findViewById(R.id.pdfOverlaySpeechPauseBtn).isShown());
        AppStarter.savePng(main, MINI_PLAYER);

        // The count is taken before the destroy, so the check below asks for a drop rather than
        // zero, and so holds even if playback threads from elsewhere are still alive.
        long playbackThreads = playbackThreads();
        AppStart.service.onDestroy(); // the system ends the service
        assertTrue("its player's thread ends with it", Listening.runUntil(() -> playbackThreads() < playbackThreads, 5));
    }

    private static long playbackThreads() {
        // Thread.getAllStackTraces covers every live thread, so this counts the live threads
        // carrying ExoPlayer's playback thread name.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ExoPlayer:Playback")).count();
    }
}
