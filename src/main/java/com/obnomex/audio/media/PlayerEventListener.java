/*
 * Turns ExoPlayer callbacks into AudioPlayer state and event-bus broadcasts. State, timeline and
 * track changes run updateCurrentItem, which prefers a target index set by AudioPlayer over the
 * player's window until the player reaches it, then stores the item, broadcasts and tells the
 * service it started. It reads and clears AudioPlayer's windowIndex, pendingWindowIndex and
 * pendingPosition directly, and mirrors its playback state and speed.
 */
package com.obnomex.audio.media;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.obnomex.events.EventBus;

final class PlayerEventListener implements Player.Listener {
  final AudioPlayer audioPlayer;
  boolean lastPlayWhenReady = false;
  /**
   * Index whose item was last announced; -1 means none yet.
   */
  int lastWindowIndex = -1;
  /**
   * Starts true so the first item counts as continuous; set again after a seek adjustment.
   */
  boolean pendingDiscontinuity = true;

  PlayerEventListener(AudioPlayer audioPlayer) {
    this.audioPlayer = audioPlayer;
  }

  /**
   * Prepare the current item to start playing
   *
   * @return True if successful, false otherwise
   */
  private synchronized boolean updateCurrentItem() {
    boolean isContinuous = pendingDiscontinuity;
    int windowIndex = audioPlayer.player.getCurrentWindowIndex();
    // The player has reached the target set by prepare, play, previous or next, so the target is
    // cleared.
    if (windowIndex == audioPlayer.windowIndex) {
      isContinuous = true;
      audioPlayer.windowIndex = -1;
    }
    // A target still set wins over the player's window: previous() sets 2 while the player reports
    // 3, so item 2 is announced now, and the later callback reporting 2 only clears the target.
    if ((audioPlayer.windowIndex != -1) && (audioPlayer.playlist != null) &&
            (audioPlayer.windowIndex < audioPlayer.playlist.size())) {
      windowIndex = audioPlayer.windowIndex;
      isContinuous = true;
    }
    // A seek deferred by prepare or an error leaves the player on window 0; lastWindowIndex is
    // reset so the pending item is announced even if it equals the last one.
    if ((windowIndex == 0) && (audioPlayer.pendingWindowIndex != -1) &&
            (audioPlayer.pendingWindowIndex < audioPlayer.playlist.size())) {
      isContinuous = true;
      lastWindowIndex = -1;
      windowIndex = audioPlayer.pendingWindowIndex;
    }
    pendingDiscontinuity = false;
    // Check if playlist is available or if we already started this item
    if ((audioPlayer.playlist == null) ||
            ((lastWindowIndex == windowIndex) &&
                    (audioPlayer.currentItem != null))) {
      return (false);
    }
    // Any exception here, such as an index past the playlist end, returns false with
    // lastWindowIndex unchanged.
    try {
      isContinuous = isContinuous | (audioPlayer.currentItem == null);
      // Grab the media item for this index
      audioPlayer.currentItem = audioPlayer.playlist.get(windowIndex);
      lastWindowIndex = windowIndex;
      // Notify the media controller activity
      EventBus.postBroadcast("evAudioPlayerItemChanged", null);
      // Set the media session contents
      if ((audioPlayer.service != null) &&
              (audioPlayer.service.get() != null)) {
        long playbackPos = audioPlayer.player.getCurrentPosition();
        long pendingPosition = playbackPos;
        // A start position prepare has not yet applied is reported instead of the player's
        // position.
        if (audioPlayer.pendingPosition != C.TIME_UNSET) {
          pendingPosition = audioPlayer.pendingPosition;
        }
        audioPlayer.service.get().notifyItemStarted(
                audioPlayer.currentItem, pendingPosition,
                isContinuous ? 0 : 1);
      }
      return true;
    } catch (Throwable t) {
    }
    return false;
  }

  @Override
  public final void onLoadingChanged(boolean p) {
  }

  @Override
  public final void onPlaybackParametersChanged(PlaybackParameters params) {
    // Keeps the cached speed in step with changes from outside setSpeed, broadcasting only on a
    // real change.
    if (audioPlayer.playbackSpeed != params.speed) {
      audioPlayer.playbackSpeed = params.speed;
      EventBus.postBroadcast("evAudioPlayerPlaybackChanged", null);
    }
  }

  @Override
  public final void onPlayerError(PlaybackException error) {
    // The next timeline change that contains this index seeks back to it.
    audioPlayer.pendingWindowIndex = lastWindowIndex;
    // Reports no media id when no current item exists yet.
    EventBus.postBroadcast("evAudioPlayerError",
            (audioPlayer.getCurrentItem() != null) ?
                    audioPlayer.getCurrentItem().getMediaId() : null);
  }

  @Override
  public final void onPlayerStateChanged(boolean playWhenReady,
                                         int playbackState) {
    // Ended is always broadcast; other states only when state or playWhenReady differ from the
    // last seen.
    if (playbackState == Player.STATE_ENDED) {
      EventBus.postBroadcast("evAudioPlayerTrackEnded", null);
    } else if ((audioPlayer.playbackState != playbackState) ||
            (playWhenReady != lastPlayWhenReady)) {
      EventBus.postBroadcast("evAudioPlayerStateChanged", null);
    }
    // play() reads this to decide whether to re-prepare.
    audioPlayer.playbackState = playbackState;
    lastPlayWhenReady = playWhenReady;
    updateCurrentItem();
    audioPlayer.updatePlayback();
  }

  @Override
  public final void onPositionDiscontinuity(int reason) {
    if (reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) {
      pendingDiscontinuity = true;
    }
  }

  @Override
  public final void onRepeatModeChanged(int repeatMode) {
  }

  @Override
  public final void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
  }

  @Override
  public final void onTimelineChanged(Timeline timeline, int reason) {
    // A reset of the player (a cleared playlist) is skipped without updating the item or applying
    // deferred seeks.
    if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED && timeline.isEmpty()) {
      return;
    }
    updateCurrentItem();
    int count = timeline.getWindowCount();
    // Applies a seek prepare deferred: target 3 with 0 windows at prepare, then a 5-window
    // timeline seeks to window 3 and clears both fields.
    if ((audioPlayer.pendingWindowIndex >= 0) && (count > 0) &&
            (audioPlayer.pendingWindowIndex < count)) {
      audioPlayer.player
              .seekTo(audioPlayer.pendingWindowIndex,
                      audioPlayer.pendingPosition);
      audioPlayer.pendingWindowIndex = -1;
      audioPlayer.pendingPosition = C.TIME_UNSET;
    }
  }

  @Override
  public final void onTracksChanged(Tracks tracks) {
    // A reload requested for another playlist item waits until a new item starts; reload clears
    // needsReload.
    if (updateCurrentItem() && audioPlayer.needsReload) {
      audioPlayer.reload();
    }
  }
}
