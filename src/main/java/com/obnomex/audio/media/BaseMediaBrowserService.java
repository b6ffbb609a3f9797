/*
 * An Android media browser service base that owns a media session, its playback-state builder and
 * a player kept in a static field shared by every instance, and reflects player state in the
 * session and in a media notification. Player events come through the event bus registrations made
 * in onCreate, and onEvent turns them into transport-control calls, playback-state updates and
 * notification changes. Subclasses supply the content loader, content source, activity and
 * receiver classes, and may add a playback tracker through createListener. The session and builder
 * exist only between onCreate and onDestroy, so many methods first check them for null.
 */
package com.obnomex.audio.media;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.obnomex.audio.ColorIds;
import com.obnomex.audio.NotificationIds;
import com.obnomex.audio.StringIds;
import com.obnomex.audio.ViewIds;
import com.obnomex.audio.content.ContentUpdater;
import com.obnomex.audio.content.PlaybackProgressTracker;
import com.obnomex.audio.content.listeners.PlaybackTracker;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventBus;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMediaBrowserService extends MediaBrowserServiceCompat implements EventListener {
    protected MediaSessionCompat session;
    protected PlaybackStateCompat.Builder stateBuilder;
    /**
     * Static, so every service instance and getPlayer callers see the same player; onCreate builds
     * it only when absent and onDestroy clears it.
     */
    protected static AudioPlayer player;
    protected BroadcastReceiver noisyReceiver;
    protected NotificationChannel channel;
    protected ContentUpdater contentSource;
    protected MediaSessionCallback sessionCallback;
    /**
     * Set by buildNotification, true after the playing layout was built and false after the paused
     * one, so it tracks the notification style last built rather than what the platform reports.
     */
    protected boolean foreground = false;
    /**
     * Guarded by synchronizing on the list itself, both when onCreate adds to it and when the
     * notify methods walk it.
     */
    protected List<PlaybackTracker> listeners = new ArrayList<>();
    protected PlaybackProgressTracker contentLoader;

    /**
     * Gathers the media ID of each item, in list order, under the "playlist" key; a null list
     * leaves that key out.
     */
    public static Bundle createExtras(List<? extends MediaItem> items, long playbackPosition) {
        Bundle extras = new Bundle();
        if(items != null) {
            ArrayList<String> parray = new ArrayList<>();
            for (MediaItem item : items) {
                parray.add(item.getMediaId());
            }
            extras.putStringArrayList("playlist", parray);
        }
        extras.putLong("playback_position", -2L);

        return extras;
    }

    public abstract PlaybackProgressTracker createContentLoader(Context context);
    public abstract ContentUpdater createContentSource(Context context);
    public abstract Class<? extends Activity> getActivityClass();
    public abstract Class<? extends BroadcastReceiver> getReceiverClass();

    public static AudioPlayer getPlayer() {
        return player;
    }

    /**
     * Keeps the session's current state and position and changes only the speed; before onCreate
     * or after onDestroy the session is null and nothing happens.
     */
    protected final void setPlaybackSpeed(float speed) {
        if (session != null && session.getController() != null) {
            PlaybackStateCompat currentState = session.getController().getPlaybackState();
            stateBuilder.setState(currentState.getState(), currentState.getPosition(), speed);
            session.setPlaybackState(stateBuilder.build());
        }
    }

    /**
     * The parameter is a PlaybackStateCompat state constant that hides the static player field;
     * position is reported as unknown and speed as 1.0.
     */
    public final void updatePlaybackState(int player) {
        if (stateBuilder == null || session == null) {
            return;
        }
        // This action set includes PLAY_FROM_MEDIA_ID and has no separate PAUSE, unlike the
        // initial set built in onCreate.
        stateBuilder.setActions(PlaybackStateCompat.ACTION_STOP |
                PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
        stateBuilder.setState(player, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);
        session.setPlaybackState(stateBuilder.build());
    }

    protected final void updatePlaybackPosition(long seek, long duration) {
        if (session == null || session.getController() == null) {
            return;
        }
        PlaybackStateCompat currentState = session.getController().getPlaybackState();
        // Speed and state both come from the player when one exists and otherwise fall back to the
        // session's last published values.
        float speed = currentState.getPlaybackSpeed();
        if(player != null) {
            speed = player.getPlaybackSpeed();
        }
        // For example, a paused player turns a published STATE_PLAYING into STATE_PAUSED, while a
        // player that is neither playing nor paused keeps whatever state the session held.
        int playerState = currentState.getState();
        if(player != null && player.isPlaying()) {
            playerState = PlaybackStateCompat.STATE_PLAYING;
        }
        else if(player != null && player.isPaused()) {
            playerState = PlaybackStateCompat.STATE_PAUSED;
        }

        stateBuilder.setState(playerState, seek, speed);
        // The existing extras are reused, so keys set elsewhere survive and only the two position
        // keys are overwritten.
        Bundle extras = currentState.getExtras();
        if(extras == null) {
            extras = new Bundle();
        }
        extras.putLong("playbackPosition", seek);
        extras.putLong("playbackDuration", duration);

        stateBuilder.setExtras(extras);
        session.setPlaybackState(stateBuilder.build());
    }

    /**
     * Hook for subclasses; the default null means onCreate adds no tracker.
     */
    public PlaybackTracker createListener(BaseMediaBrowserService contex) {
        return null;
    }

    public void onPlaybackEvent(MediaMetadataCompat.Builder playbackState,MediaItem curItem) {

    }

    /**
     * Each registered tracker is told in turn while the list lock is held, so onCreate cannot add
     * a tracker during the loop.
     */
    public final void notifyItemStarted(MediaItem item,long position,int dur) {
        synchronized (listeners) {
            for (PlaybackTracker list : listeners) {
                list.setCurrentItem(item, position, dur);
            }
        }
    }

    public final void notifyItemEnded(MediaItem item,long position,int dur) {
        synchronized (listeners) {
            for (PlaybackTracker list : listeners) {
                list.stopItem(null, position, dur);
            }
        }
    }

    @Override
    public final MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Browsers from this app's own package get the named root, and any other package gets the
        // fixed "empty_root_id" root.
        if(clientPackageName.equals(getPackageName())) {
            return new MediaBrowserServiceCompat.BrowserRoot(getString(StringIds.browserRoot), null);
        }
        return new MediaBrowserServiceCompat.BrowserRoot("empty_root_id", null);
    }

    @Override
    public final void onLoadChildren(String parentId, final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Both roots list no children, so browsers get an empty list, and any other parent ID gets
        // a null result.
        boolean listAll = false;
        if(TextUtils.equals("empty_root_id", parentId)){
            listAll = true;
        }
        else if(TextUtils.equals(getString(StringIds.browserRoot), parentId)){
            listAll = true;
        }
        if(listAll) {
            result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
            return;
        }

        result.sendResult(null);
    }

    protected final MediaSessionCompat getSession() {
        return session;
    }


    public final void updateForeground(boolean destroy) {
        // The notification is detached from foreground status first; destroy also removes it at
        // that step.
        stopForeground(destroy);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = buildNotification(false);
        // With a true argument, or when buildNotification yields nothing, the notification is
        // cancelled; otherwise the paused layout is posted in its place.
        if (notification != null && !destroy) {
            notificationManager.notify(NotificationIds.mediaPlayer, notification);
        } else {
            notificationManager.cancel(NotificationIds.mediaPlayer);
        }
    }

    public final void startForegroundNotification() {
        // A true argument builds the playing layout and sets the foreground flag; with no session,
        // controller or metadata nothing is shown.
        Notification notification = buildNotification(true);
        if (notification != null) {
            startForeground(NotificationIds.mediaPlayer, notification);
        }
    }

    public final BroadcastReceiver getNoisyReceiver() {
        return noisyReceiver;
    }


    /**
     * Returns null when there is no session, controller or metadata, and callers then skip
     * posting; the play argument picks the playing layout with three actions or the paused layout
     * with one.
     */
    private Notification buildNotification(boolean play) {
        if(session == null) {
            return null;
        }
        MediaControllerCompat controller = session.getController();
        if(controller == null) {
            return null;
        }
        MediaMetadataCompat metadata = controller.getMetadata();
        if (metadata == null) {
            return null;
        }
        MediaDescriptionCompat description = metadata.getDescription();
        /* get Session Activity */



        Intent intent = new Intent(getBaseContext(), getActivityClass());
        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent pplayIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE);
        String channelId = "miscellaneous";
        // On API 26 and later the channel is reused from the field, then looked up by ID, and only
        // created as a silent, unlit, non-vibrating channel when neither exists; earlier versions
        // keep the default ID because channels only apply from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(channel != null) {
                channelId = channel.getId();
            }
            else {
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                channel = notificationManager.getNotificationChannel("mediaPlayerForegroundNotification");
                if (channel != null) {
                    channelId = channel.getId();
                } else {
                    channel = new NotificationChannel("mediaPlayerForegroundNotification", "Media player",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setDescription("Displays media player status and playback controls.");
                    channel.enableLights(false);
                    channel.setSound(null, null);
                    channel.enableVibration(false);                     // Don't vibrate.
                    notificationManager.createNotificationChannel(channel);
                    channelId = channel.getId();
                }
            }
        }
        NotificationCompat.Builder notification = new NotificationCompat.Builder(
                getBaseContext(), channelId);

        notification.setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setSubText(description.getDescription())
                .setLargeIcon(description.getIconBitmap())
                .setContentIntent(contentIntent)
                .setDeleteIntent(PendingIntent.getBroadcast(getBaseContext().getApplicationContext(), NotificationIds.mediaPlayer,
                        new Intent(getBaseContext(), getReceiverClass()), 0))
                .setVisibility(1)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setColor(ContextCompat.getColor(this, ColorIds.notificationColor));


        // Previous and next buttons are added only in the playing layout, around the play/pause
        // button, so the action order is previous, pause, next.
        if(play) {
            notification.addAction(new NotificationCompat.Action(ViewIds.iconPrevious, getString(StringIds.actionPrevious), MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));
        }
        notification.addAction(new NotificationCompat.Action(play ? ViewIds.iconPause : ViewIds.iconPlay, getString(play ? StringIds.actionPause : StringIds.actionPlay), pplayIntent));
        if(play) {
            notification.addAction(new NotificationCompat.Action(ViewIds.iconNext, getString(StringIds.actionNext), MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));
        }
        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowCancelButton(true)
                .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                        PlaybackStateCompat.ACTION_STOP));

        // The compact-view indexes follow the order in which actions were added: all three when
        // playing, only the play button when paused.
        if(play) {
            style.setShowActionsInCompactView(0, 1, 2);
        } else {
            style.setShowActionsInCompactView(0);
        }

        notification.setStyle(style);
        if(!this.foreground && play) {
            this.foreground = true;
        } else if(!play) {
            this.foreground = false;
        }
        return notification.build();
    }

    @Override
    public final boolean onEvent(String event, Object data) {
        // A destroyed service has no session; false drops it from the bus, onCreate registers anew.
        if(session == null) return false;
        // A finished track stops playback through the session's transport controls, so the session
        // callback handles it like a user stop.
        if(event.equals("evAudioPlayerTrackEnded")) {
            if (session != null && session.getController() != null) {

                if(session.getController().getTransportControls() != null) {
                    session.getController().getTransportControls().stop();
                }
            }
        }
        else if(event.equals("evAudioPlayerError")) {
            // On error the player is stopped, the noisy receiver unregistered (any failure, such
            // as it not being registered, is ignored), the session set to STATE_ERROR and the
            // paused notification kept.
            if(player != null) {
                player.stopPlayback(false, -1);
            }
            try {
                unregisterReceiver(noisyReceiver);
            } catch (Throwable ex) {
            }
            updatePlaybackState(PlaybackStateCompat.STATE_ERROR);
            updateForeground(false);
        }
        else if(event.equals("evAudioPlayerStateChanged")) {
            boolean isPlaying = player != null && player.isPlaying();
            // Acts only when playing differs from the foreground flag, so repeated state events
            // with no change do nothing.
            if(isPlaying != foreground) {
                if(session != null) {
                    if(isPlaying) {
                        startForegroundNotification();
                    }
                    else {
                        // Once playback stops, the notification is removed when there is no player
                        // or no current item; otherwise it stays in the paused layout.
                        updateForeground(player == null || player.getCurrentItem() == null);
                    }
                }
            }
        }
        return true;
    }

    public final PlaybackProgressTracker getContentLoader() {
        // Created on first use only, and its cache is loaded once at that moment.
        if(contentLoader == null) {
            contentLoader = createContentLoader(getBaseContext());
            contentLoader.loadCache();
        }
        return contentLoader;
    }

    public final void startPlaybackService() {
        try {
            Intent intent = new Intent(getApplicationContext(), this.getClass());
            startService(intent);
        } catch (Throwable ex) {
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The static player survives between instances, so a later onCreate reuses it unless
        // onDestroy cleared it.
        if(player == null) {
            player = new AudioPlayer(getBaseContext(), this);
        }

        // onEvent returns true for these events while the session exists and false once it is
        // gone.
        EventBus.register("evAudioPlayerStateChanged", this);
        EventBus.register("evAudioPlayerTrackEnded", this);
        EventBus.register("evAudioPlayerError", this);


        // Start a new MediaSession
        session = new MediaSessionCompat(getBaseContext(), "BaseMediaBrowserService");
        session.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        stateBuilder = new PlaybackStateCompat.Builder().setActions(
                PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE);
        session.setPlaybackState(stateBuilder.build());
        sessionCallback = new MediaSessionCallback(this);
        session.setCallback(sessionCallback);

        // Set the session's token so that client activities can communicate with it.
        setSessionToken(session.getSessionToken());
        // Built but not registered here; the error path unregisters it.
        noisyReceiver = new PlayerBecomingNoisyReceiver(player);


        // Added once at most, since contains prevents the same tracker being listed twice.
        PlaybackTracker listener = createListener(this);
        if(listener != null) {
            synchronized (listeners) {
                if (listener != null) {
                    if (!listeners.contains(listener)) {
                        listeners.add(listener);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Metadata is cleared and the session deactivated before release, so controllers see it go
        // idle. The player is released and cleared afterwards so a later onCreate builds a new one.
        session.setMetadata((MediaMetadataCompat) null);
        session.setActive(false);
        session.setCallback((MediaSessionCompat.Callback) null);
        sessionCallback.release();
        session.release();
        super.onDestroy();
        stateBuilder = null;
        noisyReceiver = null;
        session = null;
        sessionCallback = null;
        if (player != null) {
            player.player.release();
            player.player = null;
        }
        player = null;
        try {
            // With the session already null, buildNotification returns null, so this call stops
            // foreground status and cancels the notification.
            updateForeground(true);
        } catch (Throwable ex) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are matched by suffix; PAUSE and PLAY exclude each other, while CLOSE_PLAYER is
        // checked separately and stops playback.
        if (intent != null && intent.getAction() != null && intent.getAction().endsWith(".mediabrowser.action.PAUSE")) {
            if (session != null && session.getController() != null) {
                session.getController().getTransportControls().pause();
            }
        } else if (intent != null && intent.getAction() != null && intent.getAction().endsWith(".mediabrowser.action.PLAY")) {
            if (session != null && session.getController() != null) {
                session.getController().getTransportControls().play();
            }
        }
        if (intent != null && intent.getAction() != null && intent.getAction().endsWith(".mediabrowser.action.CLOSE_PLAYER")) {
            if (session != null && session.getController() != null) {
                session.getController().getTransportControls().stop();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Failures while stopping playback or removing the notification are ignored so the content
        // source is still updated below.
        try {
            if (player != null) {
                player.stopPlayback(true, 2);
            }
            stopForeground(true);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NotificationIds.mediaPlayer);
        } catch (Throwable ex) {
        }
        // The content source is created on first need and then updated each time the task is
        // removed.
        if(contentSource == null) {
            contentSource = createContentSource(getBaseContext());
        }
        contentSource.update();
    }

}
