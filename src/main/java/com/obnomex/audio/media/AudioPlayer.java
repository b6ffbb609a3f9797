package com.obnomex.audio.media;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.obnomex.audio.LayoutIds;
import com.obnomex.audio.MiscIds;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** Central class to handle playback */
@SuppressWarnings({ "WeakerAccess" })
public final class AudioPlayer implements EventListener {
  protected ExoPlayer player;
  protected Context context;
  protected float playbackSpeed;
  protected Bundle savedState;
  protected MediaItem currentItem;
  protected MediaSource mediaSource;
  protected WeakReference<BaseMediaBrowserService> service;

  protected List<MediaItem> playlist;
  protected List<WeakReference<PlayerControlView>> controlViews =
          new ArrayList<>();

  protected List<Uri> uris = new ArrayList<>();
  protected int pendingWindowIndex = -1;
  protected long pendingPosition = C.TIME_UNSET;
  protected int windowIndex = -1;
  int playbackState = Integer.MIN_VALUE;

  /** Updates the playback progress */
  final Runnable progressRunnable = new ProgressRunnable(this);

  private Player.Listener eventListener = new PlayerEventListener(this);
  private static float[] speedValues = null;
  private static int defaultSpeedIndex = -1;

  // Manages updating the UI
  Handler handler = new Handler();

  /**
   * Initializes the player
   *
   * @param context Context
   * @param service Service that will manage playback notifications
   */
  public AudioPlayer(Context context, BaseMediaBrowserService service) {
    this.context = context;
    this.service = new WeakReference<>(service);

    player =
            new SimpleExoPlayer.Builder(
                    this.context, new DefaultRenderersFactory(this.context))
                    .setTrackSelector(
                            new DefaultTrackSelector(this.context))
                    .setLoadControl(new DefaultLoadControl())
                    .build();

    player.setPlayWhenReady(true);
    player.addListener(eventListener);
    // Looks up the configured default index in the configured speed table, so the index resource
    // must be a valid position in that array or construction throws.
    playbackSpeed = getSpeeds(this.context)[getDefaultSpeedIndex(this.context)];
    PlaybackParameters params = new PlaybackParameters(playbackSpeed);
    player.setPlaybackParameters(params);
    player.setShuffleModeEnabled(false);
    EventBus.register("ev_downloads_changed", this);
  }

  /**
   * Creates the media source for an item
   *
   * @param uri Uri to fetch media from
   * @return MediaSource instance
   */
  private MediaSource createMediaSource2(Uri uri) {
    DataSource.Factory dataSourceFactory;
    String protocol = uri.getScheme();
    if (protocol.startsWith("file")) { // local file
      dataSourceFactory =
              new DefaultDataSourceFactory(context, "SamplePodcastsLib/v0");
    } else {
      boolean allowCrossProtocolRedirects = true;
      dataSourceFactory =
              new DefaultHttpDataSource.Factory()
                      .setUserAgent("SamplePodcastsLib/v0")
                      .setConnectTimeoutMs(DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS)
                      .setReadTimeoutMs(DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS)
                      .setAllowCrossProtocolRedirects(allowCrossProtocolRedirects);
    }
    return new ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(uri));
  }

  /**
   * Prepares the player for playback with the given media uri and possible
   * playlist.
   *
   * @param targetUri              Uri to play
   * @param list                   Urls to add to playlist, including targetUri
   * @param resetPosition          Reset position back to startPosition
   * @param playWhenReady          Start playing when media is ready
   * @param startPositionMilliSecs Position to seek to
   */
  private void prepare(Uri targetUri, List<Uri> list, boolean resetPosition,
                       boolean playWhenReady, long startPositionMilliSecs) {
    // A list of two or more URIs is played through a ConcatenatingMediaSource with one child per
    // URI, in list order, so window index N maps to list position N.
    mediaSource = (list != null) && (list.size() > 1)
            ? new ConcatenatingMediaSource() : createMediaSource2(targetUri);
    // Unlike the check above, this line and the copy into uris below assume list is non-null.
    if (list.size() > 1) {
      for (Uri uri : list) {
        MediaSource mediaSource = createMediaSource2(uri);
        ((ConcatenatingMediaSource) this.mediaSource).addMediaSource(
                mediaSource);
      }
    }
    uris.clear();
    uris.addAll(list);
    // Holds -1 when targetUri is absent from the list, which routes to the branch that does not
    // seek.
    int index = list.indexOf(targetUri);
    windowIndex = index;
    pendingWindowIndex = -1;
    pendingPosition = startPositionMilliSecs;
    // With resetPosition false the player keeps its current window and position, so reload()
    // resumes where playback was.
    player.prepare(mediaSource, resetPosition, resetPosition);
    // Windows of a freshly prepared source may not be in the timeline yet, so the target window
    // can lie beyond the current count.
    Timeline timeline = player.getCurrentTimeline();
    int windowCount = timeline.getWindowCount();
    if ((index >= 0) && resetPosition) {
      if (index < windowCount) {
        pendingPosition = C.TIME_UNSET;
        player.seekTo(index, startPositionMilliSecs);
      } else {
        // Seek deferred: PlayerEventListener.onTimelineChanged performs it once the timeline holds
        // this index, then clears both pending fields.
        pendingWindowIndex = index;
        pendingPosition = startPositionMilliSecs;
      }
      if (!playWhenReady) {
        player.setPlayWhenReady(false);
      }
    } else {
      // No targeted seek applies, so the start position is dropped and the listener reports the
      // live position instead.
      pendingPosition = C.TIME_UNSET;
      // With resetPosition false, playback continues only if playWhenReady is true; reload()
      // passes isPlaying() for this.
      if (resetPosition || !playWhenReady) {
        player.setPlayWhenReady(false);
      }
    }
    // Notify listeners of the state change
    EventBus.postBroadcast("evAudioPlayerStateChanged", null);
  }

  /**
   * Returns the supported speeds
   *
   * @param context Context
   * @return Array of speed values
   */
  public static float[] getSpeeds(Context context) {
    // Cached only after a successful read; the fallback array of {1.0f} is returned without
    // caching so a later call with a context can still load the resource.
    if (speedValues == null) {
      if (context == null) {
        return new float[]{1.0f};
      }
      Resources res = context.getResources();
      TypedArray ids = res.obtainTypedArray(LayoutIds.firstLayoutId);
      if (ids == null || ids.length() == 0) {
        return new float[]{1.0f};
      }
      speedValues = new float[ids.length()];
      for (int i = 0; i < ids.length(); i++)
        speedValues[i] = ids.getFloat(i, 1.0f);
    }
    return speedValues;
  }

  public static int getDefaultSpeedIndex(Context context) {
    // A negative value means not yet loaded; a null context returns 0 without caching.
    if (defaultSpeedIndex < 0) {
      if (context == null) {
        return 0;
      }
      Resources res = context.getResources();
      defaultSpeedIndex = res.getInteger(MiscIds.firstMiscId);
    }
    return defaultSpeedIndex;
  }

  // Rebuilds the source from the playlist's current URIs while keeping the position, for example
  // after a download swapped a stream for a local file.
  final void reload() {
    needsReload = false;
    Uri targetUri = currentItem.getUri();
    List<Uri> uris = new ArrayList<>();
    if (playlist != null) {
      for (MediaItem item : playlist) {
        uris.add(item.getUri());
      }
    }
    // TIME_UNSET start with resetPosition false: position stays whatever the player already has.
    prepare(targetUri, uris, false, isPlaying(), C.TIME_UNSET);
  }

  /** @return BaseMediaBrowserService instance */
  final BaseMediaBrowserService getService() {
    return service.get();
  }

  /** Pauses playback */
  public final void pause() {
    player.setPlayWhenReady(false);
  }

  /**
   * @param speed Speed to set
   */
  public final void setSpeed(float speed) {
    PlaybackParameters newParams = new PlaybackParameters(speed);
    playbackSpeed = speed;
    player.setPlaybackParameters(newParams);
    // getService() can return null once the service is collected, so this call needs a live
    // service.
    getService().setPlaybackSpeed(speed);
    EventBus.postBroadcast("evAudioPlayerPlaybackChanged", null);
  }

  /**
   * Seeks to position
   *
   * @param targetPosition Millisecond value
   */
  public final void seekTo(long targetPosition) {
    player.seekTo(targetPosition);
  }

  /**
   * Attach the view containing the ui controls
   *
   * @param view PlayerControlView instance
   */
  public final void attachView(View view) {
    if (view == null) {
      return;
    }
    if (!(view instanceof PlayerControlView)) {
      return;
    }
    PlayerControlView control = (PlayerControlView)view;
    control.setPlayer(player);
    // View.NO_ID is -1; a non-positive timeout keeps the controls visible instead of hiding them
    // after a delay.
    control.setShowTimeoutMs(View.NO_ID);
    control.show();
    // Views are held weakly so a destroyed screen can be collected; this scan only stops the same
    // view being listed twice.
    for (int k = 0; k < controlViews.size(); k++) {
      WeakReference<PlayerControlView> ctrl = controlViews.get(k);
      if ((ctrl != null) && (ctrl.get() == control)) {
        return;
      }
    }
    controlViews.add(new WeakReference<>(control));
  }

  /**
   * Play a particular media item with the supplied playlist
   *
   * @param item     MediaItem to play
   * @param playlist Playlist
   * @param state    Saved state
   */
  protected final void play(MediaItem item, List<MediaItem> playlist,
                            Bundle state) {
    // The item is put first so it is always part of the playlist passed to prepare; this mutates
    // the caller's list.
    if ((item != null) && !playlist.contains(item)) {
      playlist.add(0, item);
    }

    savedState = state;
    long initPosition = C.TIME_UNSET;

    // Negative saved positions are treated as no position rather than passed on as a seek target.
    if ((state != null) && state.containsKey("playback_position")) {
      initPosition = savedState.getLong("playback_position");
      if (initPosition < 0) {
        initPosition = C.TIME_UNSET;
      }
    }
    // A full prepare is needed when the playlist differs, playback is idle or finished, or the
    // timeline has fewer windows than the playlist (for example, 2 windows for a playlist of 3
    // means it was never fully loaded).
    if ((this.playlist == null) || !this.playlist.equals(playlist) ||
            ((playbackState == Player.STATE_ENDED) ||
                    (playbackState == Player.STATE_IDLE) ||
                    ((player.getCurrentTimeline() != null) &&
                            (player.getCurrentTimeline().getWindowCount()) <
                                    this.playlist.size()))) {
      boolean playWhenReady = true;
      if ((state != null)) {
        playWhenReady = state.getBoolean("playback_autoplay", true);
      }
      this.playlist = playlist;
      // Cleared so the listener treats the next started window as a new item and notifies the
      // service.
      currentItem = null;
      Uri targetUri = item.getUri();
      List<Uri> uris = new ArrayList<>();
      for (MediaItem entry : playlist) {
        uris.add(entry.getUri());
      }
      prepare(targetUri, uris, true, playWhenReady, initPosition);
    } else {
      // Same playlist already loaded and healthy: only reposition instead of re-preparing.
      if ((currentItem != null) && currentItem.equals(item)) {
        // Apply seek start if needed
        if (initPosition > 0) {
          player.seekTo(initPosition);
        }
        // We have this item already, no need to re-init
        return;
      } else {
        // Recorded so the listener resolves the current item from this index once the seek takes
        // effect.
        windowIndex = this.playlist.indexOf(item);
        Timeline timeline = player.getCurrentTimeline();
        if ((windowIndex >= 0) && (windowIndex < timeline.getWindowCount())) {
          player.seekTo(windowIndex, initPosition);
        }
      }
    }
  }

  /**
   * Stop playback and optionally clear the current item and playlist
   *
   * @param shouldRelease Clear the current item, playlist and saved state
   * @param reason        Reason passed on to the service
   */
  public final void stopPlayback(boolean shouldRelease, int reason) {
    if (shouldRelease) {
      this.currentItem = null;
      playlist = null;
      uris.clear();
      savedState = null;
      // The weak reference may already be cleared, so the service is notified only if it still
      // exists.
      if ((service != null) && (service.get() != null)) {
        service.get().notifyItemEnded(null,
                player.getCurrentPosition(), reason);
      }

      // Inform listeners that the player has reset
      EventBus.postBroadcast("evAudioPlayerItemChanged", null);
    }
    // true also resets the player, clearing its media and position.
    player.stop();
    player.clearMediaItems();
  }

  /**
   * Updates the playback progress and schedules the next update
   */
  final void updatePlayback() {
    long duration = 0;
    if (player != null) {
      duration = player.getDuration();
    }
    long playbackPosition = 0;
    if (player != null) {
      playbackPosition = player.getCurrentPosition();
    }
    // An unknown duration is reported as TIME_UNSET, which is negative, so progress is only pushed
    // for a known positive length.
    BaseMediaBrowserService svc = getService();
    if ((duration > 0) && (svc != null)) {
      svc.getContentLoader().setProgress(currentItem,
              (float)playbackPosition / (float)duration, duration);
    }

    // Removes any queued tick so each call leaves at most one pending update.
    handler.removeCallbacks(progressRunnable);

    int playbackState = ((player == null) ? Player.STATE_IDLE :
            player.getPlaybackState());
    if ((playbackState != Player.STATE_IDLE) &&
            (playbackState != Player.STATE_ENDED)) {
      long delayMillis = 1000;
      boolean playWhenReady = player.getPlayWhenReady();
      if (playWhenReady && (playbackState == Player.STATE_READY)) {
        // Aligns the next tick to the next whole second of media time, e.g. at position 12 340 ms
        // the delay is 660 ms.
        delayMillis = 1000 - (playbackPosition % 1000);
        // Avoids firing two ticks in quick succession: position 12 900 gives 100 ms, raised to 1
        // 100 ms.
        if (delayMillis < 200) {
          delayMillis += 1000;
        }
      }
      handler.postDelayed(progressRunnable,
              delayMillis);
    }
    if (svc != null) {
      svc.updatePlaybackPosition(playbackPosition, duration);
    }
    EventBus.postBroadcast("evAudioPlayerPlaybackChanged", null);
  }

  boolean needsReload = false;

  @Override
  public final boolean onEvent(String event, Object o) {
    // A released player (its service is gone) is dropped from the bus.
    if (player == null) {
      return false;
    }
    if (event.equals("ev_downloads_changed")) {
      // Check if the files have changed
      if (currentItem == null) {
        return true;
      }
      // Payloads that are neither null nor a MediaItem are ignored.
      if ((o != null) && !(o instanceof MediaItem)) {
        return true;
      }
      if ((o != null) && ((playlist == null) || (uris == null))) {
        return true;
      }
      boolean tryReload = false;
      // A null payload means an unspecified change, so the whole playlist is reloaded.
      if (o == null) {
        tryReload = true;
      } else if (!currentItem.equals(o)) {
        if (playlist.contains(o)) {
          // Another playlist item changed; reloading now would interrupt the current one, so it is
          // deferred until the listener sees a track change.
          needsReload = true;
        }
      } else {
        MediaItem item = (MediaItem)o;
        int index = playlist.indexOf(item);
        // Reloads only when the current item's URI no longer matches the URI it was prepared with.
        if ((index != C.INDEX_UNSET) && (index < uris.size()) &&
                !currentItem.getUri().equals(uris.get(index))) {
          tryReload = true;
        }
      }
      if (tryReload) {
        reload();
      }
    }
    return true;
  }

  /**
   * Detach the view containing the ui controls
   *
   * @param view PlayerControlView instance
   */
  public final void detachView(View view) {
    // If a playerview had been attached before anywhere, we should detach it.
    if (view == null) {
      return;
    }
    if (!(view instanceof PlayerControlView)) {
      return;
    }
    PlayerControlView control = (PlayerControlView)view;
    control.setShowTimeoutMs(View.NO_ID);
    // Unhooks the player even when the view was never attached here.
    control.setPlayer(null);
    for (int k = 0; k < controlViews.size(); k++) {
      WeakReference<PlayerControlView> ctrl = controlViews.get(k);
      if ((ctrl != null) && (ctrl.get() == control)) {
        controlViews.remove(k);
        return;
      }
    }
  }

  /**
   * Play or resume playback of the current state
   */
  public final boolean resume() {
    // After stop() or an error the player is idle and must be prepared again before it can play.
    if ((player.getPlaybackState() == Player.STATE_IDLE) &&
            (mediaSource != null)) {
      player.prepare(mediaSource, true, true);
    }
    player.setPlayWhenReady(true);
    return true;
  }

  /**
   * @return True if playback was attempted, otherwise false
   */
  public final boolean previous() {
    Timeline timeline = player.getCurrentTimeline();
    if (timeline.isEmpty()) {
      return false;
    }
    int index = player.getCurrentWindowIndex();
    // Within the first 3 seconds of a track that is not the first, go back one track; otherwise
    // restart the current track.
    if ((index > 0) && (player.getCurrentPosition() <= 3000)) {
      // Near the start of the track, go to the previous one
      windowIndex = index - 1;
      player.seekTo(index - 1, C.TIME_UNSET);
    } else {
      // Return to the start of the current track
      windowIndex = index;
      player.seekTo(0);
    }
    return true;
  }

  /**
   * Skips to the next track, or restarts the last one
   *
   * @return Always false
   */
  public final boolean next() {
    Timeline timeline = player.getCurrentTimeline();
    if (timeline.isEmpty()) {
      return false;
    }
    int index = player.getCurrentWindowIndex();
    // On the last window, the seek goes to the start of that same window.
    if (index < (timeline.getWindowCount() - 1)) {
      index++;
    }
    windowIndex = index;
    player.seekTo(index, C.TIME_UNSET);
    return false;
  }

  /**
   * @return False if a playlist is loaded and its timeline is empty,
   *         otherwise true
   */
  public final boolean hasNext() {
    if (mediaSource instanceof ConcatenatingMediaSource) {
      Timeline timeline = player.getCurrentTimeline();
      if (timeline.isEmpty()) {
        return false;
      }
      int index = player.getCurrentWindowIndex();
      if (index < (timeline.getWindowCount() - 1)) {
      }
    }
    return (true);
  }

  /**
   * @return True if there is a previous track in the playlist
   */
  public final boolean hasPrevious() {
    if (mediaSource instanceof ConcatenatingMediaSource) {
      Timeline timeline = player.getCurrentTimeline();
      if (timeline.isEmpty()) {
        return false;
      }
      int index = player.getCurrentWindowIndex();
      return (index > 0);
    }
    return (false);
  }

  /**
   * @return Current MediaItem
   */
  public final MediaItem getCurrentItem() {
    return currentItem;
  }

  /**
   * @return True if paused
   */
  public final boolean isPaused() {
    // Buffering and idle states count as neither paused nor playing.
    return (player.getPlaybackState() == Player.STATE_READY) &&
            !player.getPlayWhenReady();
  }

  /**
   * @return True if playing
   */
  public final boolean isPlaying() {
    return (player.getPlaybackState() == Player.STATE_READY) &&
            player.getPlayWhenReady();
  }

  /** @return Current playback rate */
  public final float getPlaybackSpeed() {
    return playbackSpeed;
  }

  /** @return Current playback position, for simplicity in milliseconds */
  public final long getCurrentPosition() {
    return player.getCurrentPosition();
  }

  /** @return Current item duration, for simplicity in milliseconds */
  public final long getDuration() {
    return player.getDuration();
  }
}
