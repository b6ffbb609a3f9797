package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.munchenmerkur.audio.MMFullPlayerActivity;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.EpaperBackend;
import de.wr.epaper.android.R;

/**
 * While an article is read aloud: pause and play in the mini player, headphones pulled out, the
 * notification's "Weiter", and the speed dialog of the full player reach the player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE", shadows = {ShadowMediaSessions.Session.class,
        ShadowMediaSessions.Controller.class, ShadowMediaSessions.Transport.class, ShadowAudioOutput.class})
public class AudioControlsTest {

    // Shared by the whole class: started once before the test and stopped after it, so the test's
    // own stop near its end leaves only the class-level stop still to run.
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
    public void pauseSkipSpeedAndHeadphonesReachThePlayer() throws Exception {
        backend.grantPurchase(AppStart.ISSUE_5001);
        MainActivity main = AppStart.launch();
        Listening.listen(Listening.openArticle(main, 0, 5001));
        AudioPlayer player = BaseMediaBrowserService.getPlayer();

        main.findViewById(R.id.pauseButton).performClick();
        Listening.run(200);
        assertTrue(player.isPaused());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, MediaControllerCompat.getMediaController(main).getPlaybackState().getState());
        assertEquals("the paused notification offers play", List.of("Abspielen"), Listening.actions(Listening.notification()));
        assertTrue(main.findViewById(R.id.playButton).isShown());

        main.findViewById(R.id.playButton).performClick();
        Listening.run(200);
        assertTrue(player.isPlaying());
        // This is the broadcast Android sends when audio output is about to switch to the speaker,
        // as when headphones are pulled out, and the player must pause on it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Listening.run(200);
        assertTrue("headphones pulled out: paused", player.isPaused());

        // Playback is resumed first, so that the skip below acts on a playing item.
        main.findViewById(R.id.playButton).performClick();
        Listening.run(200);
        Listening.notification().actions[2].actionIntent.send(); // "Weiter"
        Listening.run(500);
        // The skip moves from the first recording to the second, and the mini player's title
        // follows it.
        assertEquals(backend.baseUrl() + "/audio/files/5001/2.wav", player.getCurrentItem().getUri().toString());
        assertEquals("Wochenmarkt zieht auf den Rathausplatz", Listening.text(main, R.id.titleText));

        main.findViewById(R.id.moreButton).performClick();
        MMFullPlayerActivity full = (MMFullPlayerActivity) AppStart.startNextActivity(main);
        Listening.run(200);
        assertEquals("Wochenmarkt zieht auf den Rathausplatz", Listening.text(full, R.id.titleText));
        full.findViewById(R.id.speedButton).performClick();
        Listening.run(200);
        View speeds = AppStart.dialog().findViewById(R.id.speedSeekBar);
        // This is the x position three quarters of the way along the usable track between the
        // paddings. With a width of 400 and paddings of 20, it gives 20 + 360 × 0.75 = 290. The
        // test expects this point to select 1.5×.
        float x = speeds.getPaddingLeft() + (speeds.getWidth() - speeds.getPaddingLeft() - speeds.getPaddingRight()) * 3 / 4f;
        long down = SystemClock.uptimeMillis();
        // A down and an up event at the same point, 50 ms apart, make a tap rather than a drag.
        speeds.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, speeds.getHeight() / 2f, 0));
        speeds.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, speeds.getHeight() / 2f, 0));
        Listening.run(200);
        assertEquals(1.5f, player.getPlaybackSpeed(), 0f);
        assertEquals(1.5f, MediaControllerCompat.getMediaController(full).getPlaybackState().getPlaybackSpeed(), 0f);
        // The de-rDE qualifier makes the label use a decimal comma.
        assertEquals("1,5×", Listening.text(full, R.id.speedLabel));

        // the full player goes to the background; with the stand-in down the article before fails to load
        AppStart.dialog().dismiss();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(full);
        // From here on the backend is unreachable, so loading the previous article's recording
        // must fail.
        backend.stop();
        Listening.notification().actions[0].actionIntent.send(); // "Zurück"
        // Waits with a limit of 30 until the session reports STATE_ERROR, because the load failure
        // arrives asynchronously.
        assertTrue("the player failed", Listening.runUntil(() -> MediaControllerCompat.getMediaController(full)
                .getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR, 30));
        assertNull("no error dialog over the paused full player", AppStart.dialog());
    }
}
