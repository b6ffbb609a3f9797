/*
 * Makes AudioTrack's playback position advance with the uptime clock instead of jumping to the end
 * of what was written. play starts counting. Each position query adds the frames the elapsed time
 * plays at the track's sample rate, capped by the frames written. pause takes a final count before
 * counting stops, and flush resets the count to zero.
 */
package com.obnomex.munchenmerkur;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * What Android offers and Robolectric lacks: an audio output that plays in time. Robolectric's
 * AudioTrack counts every frame written as played at once, so a player races through its file;
 * here a playing track plays its frames as the (test's) clock runs, as a device's speaker does.
 */
@Implements(AudioTrack.class)
public class ShadowAudioOutput extends ShadowAudioTrack {

    /**
     * The shadowed track, read for its sample rate.
     */
    @RealObject
    AudioTrack track;

    /** The frames played; while playing, the clock time up to which they are counted (else -1). */
    private long played;
    /**
     * -1 marks a track that is not playing, so position queries return the stored count unchanged.
     */
    private long countedUntil = -1;

    @Implementation
    @Override
    protected void play() {
        super.play();
        // Counting restarts at the moment of play and the frames already played are kept, so a
        // resumed track continues from its count.
        countedUntil = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void pause() {
        // Counts the frames up to this moment before counting stops, so time spent paused adds
        // nothing.
        getPlaybackHeadPosition();
        countedUntil = -1;
        reflector(TrackReflector.class, track).pause();
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        // Flush discards the written frames, so the played count starts again at zero.
        played = 0;
    }

    /** The frames played: as many as the time since the last count plays, at most those written. */
    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        if (countedUntil >= 0) {
            long now = SystemClock.uptimeMillis();
            // Elapsed milliseconds times the sample rate over 1000: 250 ms at 44100 Hz adds 11025
            // frames. The superclass's position, which counts every written frame, caps the
            // result, so a player never runs past its data.
            played = Math.min(super.getPlaybackHeadPosition(), played + (now - countedUntil) * track.getSampleRate() / 1000);
            countedUntil = now;
        }
        return (int) played;
    }

    @ForType(AudioTrack.class)
    interface TrackReflector {
        /**
         * Calls the real AudioTrack.pause, bypassing this shadow, so pause does not recurse into
         * itself.
         */
        @Direct
        void pause();
    }
}
