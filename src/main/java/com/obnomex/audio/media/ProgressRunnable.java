/*
 * Posted on AudioPlayer's handler; each run calls updatePlayback, which reposts it while playback
 * is active.
 */
package com.obnomex.audio.media;

/** Updates the playback progress */
final class ProgressRunnable implements Runnable {
  final AudioPlayer player;

  ProgressRunnable(AudioPlayer player) {
    this.player = player;
  }

  @Override
  public final void run() {
    player.updatePlayback();
  }
}
