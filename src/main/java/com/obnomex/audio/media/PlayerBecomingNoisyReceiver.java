/*
 * Pauses the shared audio player when the system broadcasts that audio is about to become noisy,
 * such as when headphones are unplugged.
 */
package com.obnomex.audio.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.lang.ref.WeakReference;

public class PlayerBecomingNoisyReceiver extends BroadcastReceiver {
    public static IntentFilter NOISY_FILTER = new IntentFilter(
            AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    /**
     * A weak reference, so the receiver does not keep the player alive; once it is collected the
     * broadcast is ignored.
     */
    protected WeakReference<AudioPlayer> playerRef;

    public PlayerBecomingNoisyReceiver(AudioPlayer player) {
        playerRef = new WeakReference<AudioPlayer>(player);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            AudioPlayer player = playerRef.get();
            if(player != null) {
                player.pause();
            }
        }
    }
}
