package com.obnomex.audio.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.bumptech.glide.Glide;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Callback, die auf die Aktionen der UI reagiert
 */
public final class MediaSessionCallback
extends MediaSessionCompat.Callback
implements AudioManager.OnAudioFocusChangeListener, EventListener {

    /**
     * Wurde die Wiedergabe wegen eines temporären Fokusverlusts pausiert?
     */
    private boolean pausedByFocusLoss = false;

    /**
     * Referenz zum eigentlichen MediaBrowserService
     */
    protected WeakReference< BaseMediaBrowserService > serviceRef;


    /**
     * Konstruktor
     * @param _service Service-Referenz
     */
    public MediaSessionCallback ( final BaseMediaBrowserService _service ) {
        // Holds the service weakly so this callback never keeps it alive; getService() can
        // therefore return null once the service is gone.
        this.serviceRef = new WeakReference<>( _service );

        // Eventhandling
        EventBus.register( "evAudioPlayerItemChanged", this );
    }


    /**
     * Liefert die Referenz zum MediaBrowserService
     * @return BaseMediaBrowserService Referenz
     */
    protected final BaseMediaBrowserService getService ( ) {
        return this.serviceRef.get( );
    }


    /* (nicht-Javadoc)
     * @see com.obnomex.events.EventListener#onEvent(java.lang.String, java.lang.Object)
     */
    @Override
    public final boolean onEvent ( final String _eventId, final Object _data ) {
        // Only the reference holder is checked here, not whether the referenced service still
        // exists.
        if ( this.serviceRef == null ) {
            return false;
        }

        // Any other event id is ignored but still reported as handled by returning true.
        if ( _eventId.equals( "evAudioPlayerItemChanged" ) ) {
            final AudioPlayer player = BaseMediaBrowserService.getPlayer( );
            if ( player != null ) {
                this.updateMetadata( player.getCurrentItem( ) );
            }
        }

        return true;
    }


    /**
     * Gibt Audiofokus und Noisy-Receiver frei
     */
    public final void release ( ) {
        // Both steps share one catch, so if abandoning focus throws, the receiver is not
        // unregistered here; any failure, including an already unregistered receiver, is
        // swallowed.
        try {
            this.abandonAudioFocus( );
            this.getService( ).unregisterReceiver( this.getService( ).getNoisyReceiver( ) );
        } catch ( final Throwable ex ) {
            // Egal
        }
    }


    /**
     * Aktualisiert die Metadaten für Player und MetaDataController
     * @param _item Informationen zum aktuellen Titel
     */
    private void updateMetadata ( final MediaItem _item ) {
        if ( _item != null ) {
            final MediaMetadataCompat.Builder meta = new MediaMetadataCompat.Builder( );

            // The pattern uses "h" (1-12 without AM/PM) and unpadded minutes, so 14:05:09 is
            // written as "2:5:09"; the same formatter is passed on to the artwork target so both
            // metadata sets agree.
            final SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'h:m:ssZ", Locale.getDefault( ) );

            meta.putString( MediaMetadataCompat.METADATA_KEY_MEDIA_ID, _item.getMediaId( ) );
            meta.putText( MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, _item.getTitle( ) );
            meta.putText( MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, _item.getSubtitle( ) );
            meta.putText( MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, _item.getDescription( ) );
            // Custom metadata keys outside the standard set; readers of the session metadata must
            // use these exact strings.
            meta.putText( "android.media.metadata.DISPLAY_RESSORT", _item.getSection( ) );
            meta.putText( "android.media.metadata.DISPLAY_PARENT_NAME", _item.getParentName( ) );
            meta.putText( MediaMetadataCompat.METADATA_KEY_TITLE, _item.getTitle( ) );
            meta.putText( MediaMetadataCompat.METADATA_KEY_ARTIST, _item.getSubtitle( ) );
            if ( _item.getDate( ) != null ) {
                meta.putText( MediaMetadataCompat.METADATA_KEY_DATE, ( CharSequence ) dateFormat.format( _item.getDate( ) ) );
            }

            // The service sees the builder before artwork and session publishing, so it can still
            // add entries that end up in the built metadata.
            this.getService( ).onPlaybackEvent( meta, _item );

            // Artwork loads asynchronously; the text-only metadata below is published first, and
            // the target publishes again with the bitmap when it arrives.
            if ( ( _item.getArtworkUrl( ) != null ) && ( _item.getArtworkUrl( ).length( ) > 0 ) ) {
                // Bild laden
                Glide.with( this.getService( ) ).asBitmap( ).load( _item.getArtworkUrl( ) ).into( new ArtworkTarget( this, 500, 500, meta, _item, dateFormat ) );
            }

            // The builder is shared with the artwork target, which keeps adding to it after this
            // build call.
            if ( this.getService( ).getSession( ) != null ) {
                this.getService( ).getSession( ).setMetadata( meta.build( ) );
            }
        } else {
            if ( this.getService( ).getSession( ) != null ) {
                this.getService( ).getSession( ).setMetadata( null );
            }
        }

        // Runs for both a present and an absent item, so the notification always follows the
        // current playing state.
        if ( this.getService( ).getSession( ) != null ) {
            if ( BaseMediaBrowserService.getPlayer( ).isPlaying( ) ) {
                this.getService( ).startForegroundNotification( );
            } else {
                this.getService( ).updateForeground( false );
            }
        }
    }


    /* (nicht-Javadoc)
     * @see android.media.AudioManager.OnAudioFocusChangeListener#onAudioFocusChange(int)
     */
    @Override
    public final void onAudioFocusChange ( final int _focusChange ) {
        // Transient losses set pausedByFocusLoss only if something was playing, so a later gain
        // resumes only playback that focus loss interrupted.
        switch ( _focusChange ) {
            // Permanenter Focusverlust: OnStop
            case AudioManager.AUDIOFOCUS_LOSS:
                // Player stoppen
                BaseMediaBrowserService.getPlayer( ).stopPlayback( false, -1 );

                // Und Stop ausführen
                this.onStop( );
                break;

                    // Focusverlust für kurze Zeit: Pause
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Player nur kurz pausieren
                if ( BaseMediaBrowserService.getPlayer( ).isPlaying( ) ) {
                    this.pausedByFocusLoss = true;
                    BaseMediaBrowserService.getPlayer( ).pause( );

                    // Und Pause ausführen
                    this.onPause( );
                }
                break;

                    // Focusverlust für kurze Zeit, Ducking wäre möglich: ebenfalls pausieren
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Player nur kurz pausieren
                if ( BaseMediaBrowserService.getPlayer( ).isPlaying( ) ) {
                    this.pausedByFocusLoss = true;
                    BaseMediaBrowserService.getPlayer( ).pause( );

                    // Und Pause ausführen
                    this.onPause( );
                }
                break;

                    // Fokuserlangung: Wieder weiterfahren
            case AudioManager.AUDIOFOCUS_GAIN:
                // Laufen wir gerade?
                if ( this.pausedByFocusLoss ) {
                    // The flag is cleared even when nothing is resumed, so one gain consumes one
                    // earlier transient loss.
                    if ( BaseMediaBrowserService.getPlayer( ).isPlaying( ) == false ) {
                        // Muss nur fortfahren, wenn wir gerade stehen
                        // Und nur sinnvoll, wenn wir überhaupt was anzuspielen haben.
                        if ( BaseMediaBrowserService.getPlayer( ).getCurrentItem( ) != null ) {
                            BaseMediaBrowserService.getPlayer( ).resume( );
                            this.onPlay( );
                        }
                    }
                    this.pausedByFocusLoss = false;
                }
                break;
        }
    }


    /**
     * Hält den Audiofokus (Request für Audiofokus)
     * @return Audiofokus erlangt?
     */
    private boolean requestAudioFocus ( ) {
        final AudioManager am = ( AudioManager ) this.getService( ).getSystemService( Context.AUDIO_SERVICE );
        // Stays -1 if the manager is missing or the request throws, which counts as not granted.
        int result = -1;
        try {
            if ( am != null ) {
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                    // From API 26 focus must be requested with an AudioFocusRequest; older
                    // versions use the stream-based call below.
                    result = am.requestAudioFocus( new AudioFocusRequest.Builder( AudioManager.AUDIOFOCUS_GAIN ).setAudioAttributes( new AudioAttributes.Builder( ).setUsage( AudioAttributes.USAGE_MEDIA ).setContentType( AudioAttributes.CONTENT_TYPE_SPEECH ).setLegacyStreamType( AudioManager.STREAM_MUSIC ).build( ) ).setOnAudioFocusChangeListener( this ).setWillPauseWhenDucked( true ).build( ) );
                } else {
                    result = am.requestAudioFocus( this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN );
                }
            }
        } catch ( final Throwable ex ) {
        }
        return ( result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED );
    }


    /**
     * Gibt Audiofokus wieder frei
     */
    private boolean abandonAudioFocus ( ) {

        final AudioManager am = ( AudioManager ) this.getService( ).getSystemService( Context.AUDIO_SERVICE );
        try {
            if ( am != null ) {
                am.abandonAudioFocus( this );
            }

            // Also unregisters the noisy receiver, so every caller of this method stops
            // headphone-unplug detection as well.
            this.getService( ).unregisterReceiver( this.getService( ).getNoisyReceiver( ) );
        } catch ( final Throwable ex ) { }

        return true;
    }


    /**
     * Mediabutton Event. Tastendruck.
     */
    @Override
    public final boolean onMediaButtonEvent ( final Intent _mediaButtonEvent ) {
        // If the framework already mapped the key to a callback, it is not dispatched a second
        // time here.
        boolean ret = super.onMediaButtonEvent( _mediaButtonEvent );

        // Prüfen, ob bereits belegt...
        if ( ret ) {
            return true;
        }

        // Prüfung ob für den Verbraucher gedacht
        final KeyEvent event = ( KeyEvent ) _mediaButtonEvent.getExtras( ).get( Intent.EXTRA_KEY_EVENT );
        // Only key-down is handled so one press does not trigger an action twice on key-up.
        if ( event.getAction( ) == KeyEvent.ACTION_DOWN ) {
            // Pause...
            if ( event.getKeyCode( ) == KeyEvent.KEYCODE_MEDIA_PAUSE ) {
                ret = this.pausePlayback( );
            }
            // Play/Pause...
            // Wenn bisher pausiert wurde, so wird nun weiter abgespielt.
            else if ( event.getKeyCode( ) == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ) {
                if ( BaseMediaBrowserService.getPlayer( ).isPlaying( ) ) {
                    ret = this.pausePlayback( );
                } else {
                    ret = this.startPlayback( );
                }
            }
            // Play...
            else if ( event.getKeyCode( ) == KeyEvent.KEYCODE_MEDIA_PLAY ) {
                ret = this.startPlayback( );
            }
            // Skip to next...
            else if ( ( event.getKeyCode( ) == KeyEvent.KEYCODE_MEDIA_NEXT ) || ( event.getKeyCode( ) == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD ) ) {
                ret = this.skipToNext( );
            }
            // Skip to previous...
            else if ( ( event.getKeyCode( ) == KeyEvent.KEYCODE_MEDIA_PREVIOUS ) || ( event.getKeyCode( ) == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD ) ) {
                ret = this.skipToPrevious( );
            }
            // Fast forward...
            else if ( event.getKeyCode( ) == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ) {
                ret = this.fastForward( );
            }
            // Rewind...
            else if ( event.getKeyCode( ) == KeyEvent.KEYCODE_MEDIA_REWIND ) {
                ret = this.rewind( );
            }
            // Stop...
            else if ( event.getKeyCode( ) == KeyEvent.KEYCODE_MEDIA_STOP ) {
                ret = this.stopPlayback( );
            }
        }

        return ret;
    }


    /**
     * Wechselt zurück
     */
    private boolean rewind ( ) {
        // 15000 ms back; a negative result is clamped to 0 in seekAndPlay, e.g. at 10000 ms it
        // seeks to 0.
        return this.seekAndPlay( BaseMediaBrowserService.getPlayer( ).getCurrentPosition( ) - 15000 );
    }


    /**
     * Aktion ausführen: Springt an die angegebene Position
     * @return Erfolg ?
     */
    private boolean seekAndPlay ( long _position ) {
        final MediaItem item = BaseMediaBrowserService.getPlayer( ).getCurrentItem( );
        if ( item == null ) {
            return false;
        }

        // Seeking also requests focus and activates the session, so seeking while stopped starts
        // the service.
        if ( this.requestAudioFocus( ) ) {
            // Service starten
            this.getService( ).startPlaybackService( );

            // Session aktiv?
            if ( this.getService( ).getSession( ).isActive( ) == false ) {
                this.getService( ).getSession( ).setActive( true );
            }

            // Registrierung so, dass das Ausstecken des Kopfhörers erkannt wird
            this.getService( ).registerReceiver( this.getService( ).getNoisyReceiver( ), PlayerBecomingNoisyReceiver.NOISY_FILTER );

            // Seek-Action prüfen
            // Nur laufen, wenn wir vorher schon laufen
            final boolean playerIsPlaying = BaseMediaBrowserService.getPlayer( ).isPlaying( );
            // Pauses around the seek and resumes afterwards only if it was playing, so seeking
            // while paused stays paused.
            if ( playerIsPlaying ) {
                // Player stoppen
                BaseMediaBrowserService.getPlayer( ).pause( );
            }

            // Position im Rahmen überprüfen
            _position = ( _position < 0 ) ? 0 : _position;
            // Jumping past the end counts as a skip only when a next track exists; otherwise
            // seekTo gets the position beyond the duration.
            if ( ( _position > BaseMediaBrowserService.getPlayer( ).getDuration( ) ) && BaseMediaBrowserService.getPlayer( ).hasNext( ) ) {
                // FF über den aktuellen Titel hinaus, entspricht Skip
                BaseMediaBrowserService.getPlayer( ).next( );
                this.updateMetadata( BaseMediaBrowserService.getPlayer( ).getCurrentItem( ) );
                // The skip path returns before the playback state update below.
                return true;
            }

            // Nun Position ändern
            BaseMediaBrowserService.getPlayer( ).seekTo( _position );

            // Und ggf wieder starten
            if ( playerIsPlaying ) {
                BaseMediaBrowserService.getPlayer( ).resume( );
                this.getService( ).updatePlaybackState( PlaybackStateCompat.STATE_PLAYING );
            }

            return true;
        }

        return false;
    }


    /**
     * Aktion ausführen: Eigentliche Wiedergabe. Startet den Player, Dienst und UI
     * @return Erfolg ?
     */
    private boolean startPlayback ( ) {
        // All steps depend on granted focus; without it nothing starts and false is returned.
        if ( this.requestAudioFocus( ) ) {
            // Service starten
            this.getService( ).startPlaybackService( );

            // Session aktiv?
            this.getService( ).getSession( ).setActive( true );

            // Erstmal resume
            BaseMediaBrowserService.getPlayer( ).resume( );

            // Registrierung so, dass das Ausstecken des Kopfhörers erkannt wird
            this.getService( ).registerReceiver( this.getService( ).getNoisyReceiver( ), PlayerBecomingNoisyReceiver.NOISY_FILTER );

            // Notification auf Vordergrund setzen und anzeigen
            this.getService( ).startForegroundNotification( );

            // Zum Schluß noch state aktualisieren
            this.getService( ).updatePlaybackState( PlaybackStateCompat.STATE_PLAYING );

            return true;
        }
        return false;
    }


    /**
     * Aktion ausführen: Pausieren
     * @return Erfolg ?
     */
    private boolean pausePlayback ( ) {
        // Player pausieren
        try {
            // The noisy receiver may not be registered, so its unregister failure is caught
            // separately and does not turn the pause into a failure.
            BaseMediaBrowserService.getPlayer( ).pause( );

            // Empfang von Noisy-Events beenden.
            try {
                this.getService( ).unregisterReceiver( this.getService( ).getNoisyReceiver( ) );
            } catch ( final Throwable ex ) { }

            // Zum Schluß noch state aktualisieren, nur um im UI zu signalisieren, dass gepaused wird.
            this.getService( ).updatePlaybackState( PlaybackStateCompat.STATE_PAUSED );
            this.getService( ).updateForeground( false );
            return true;
        } catch ( final Throwable ex ) {
            return false;
        }
    }


    /**
     * Aktion ausführen: Stoppen
     * @return Erfolg ?
     */
    private boolean stopPlayback ( ) {
        // Focus is given up before the service stops and the session deactivates;
        // abandonAudioFocus also unregisters the noisy receiver.
        this.abandonAudioFocus( );

        // Vordergrund-Status aktualisieren
        this.getService( ).updateForeground( true );

        // Empfang von Noisy-Events beenden.
        try {
            this.getService( ).unregisterReceiver( this.getService( ).getNoisyReceiver( ) );
        } catch ( final Throwable ex ) { }

        // Service anhalten.
        this.getService( ).stopSelf( );

        // Session beenden
        this.getService( ).getSession( ).setActive( false );

        // Player anhalten
        BaseMediaBrowserService.getPlayer( ).stopPlayback( true, PlaybackStateCompat.STATE_STOPPED );

        // Zum Schluß noch state aktualisieren
        this.getService( ).updatePlaybackState( PlaybackStateCompat.STATE_STOPPED );

        // Metadaten löschen
        this.getService( ).getSession( ).setMetadata( null );

        return true;
    }


    /**
     * Aktion ausführen: Nächster Titel.
     * @return Erfolg ?
     */
    private boolean skipToNext ( ) {
        // Without a next track, no focus is requested and the state is left unchanged.
        if ( BaseMediaBrowserService.getPlayer( ).hasNext( ) == false ) {
            return false;
        }

        if ( this.requestAudioFocus( ) ) {
            // Service starten
            this.getService( ).startPlaybackService( );

            // Session aktiv?
            if ( this.getService( ).getSession( ).isActive( ) == false ) {
                this.getService( ).getSession( ).setActive( true );
            }

            // Zum nächsten Titel wechseln
            BaseMediaBrowserService.getPlayer( ).next( );

            // Registrierung so, dass das Ausstecken des Kopfhörers erkannt wird
            this.getService( ).registerReceiver( this.getService( ).getNoisyReceiver( ), PlayerBecomingNoisyReceiver.NOISY_FILTER );

            // Metadata is refreshed explicitly after next(), in addition to any item-changed event
            // the player may raise.
            this.updateMetadata( BaseMediaBrowserService.getPlayer( ).getCurrentItem( ) );

            // Zum Schluß noch state aktualisieren
            this.getService( ).updatePlaybackState( PlaybackStateCompat.STATE_PLAYING );

            return true;
        }

        return false;
    }


    /**
     * Aktion ausführen: Vorheriger Titel.
     * @return Erfolg ?
     */
    private boolean skipToPrevious ( ) {
        // Without a previous track, no focus is requested and the state is left unchanged.
        if ( BaseMediaBrowserService.getPlayer( ).hasPrevious( ) == false ) {
            return false;
        }

        if ( this.requestAudioFocus( ) ) {
            // Service starten
            this.getService( ).startPlaybackService( );

            // Session aktiv?
            if ( this.getService( ).getSession( ).isActive( ) == false ) {
                this.getService( ).getSession( ).setActive( true );
            }

            // Zum vorherigen Titel wechseln
            BaseMediaBrowserService.getPlayer( ).previous( );

            // Registrierung so, dass das Ausstecken des Kopfhörers erkannt wird
            this.getService( ).registerReceiver( this.getService( ).getNoisyReceiver( ), PlayerBecomingNoisyReceiver.NOISY_FILTER );

            this.updateMetadata( BaseMediaBrowserService.getPlayer( ).getCurrentItem( ) );

            // Zum Schluß noch state aktualisieren
            this.getService( ).updatePlaybackState( PlaybackStateCompat.STATE_PLAYING );

            return true;
        }

        return false;
    }


    /**
     * Startet bzw. setzt die Wiedergabe fort
     */
    @Override
    public final void onPlay ( ) {
        // Without granted focus the call is silently ignored.
        if ( this.requestAudioFocus( ) ) {
            // Service starten
            this.getService( ).startPlaybackService( );

            // Session aktiv?
            this.getService( ).getSession( ).setActive( true );

            BaseMediaBrowserService.getPlayer( ).resume( );

            // Registrierung so, dass das Ausstecken des Kopfhörers erkannt wird
            this.getService( ).registerReceiver( this.getService( ).getNoisyReceiver( ), PlayerBecomingNoisyReceiver.NOISY_FILTER );

            // Notification auf Vordergrund setzen und anzeigen
            this.getService( ).startForegroundNotification( );

            // Zum Schluß noch state aktualisieren
            this.getService( ).updatePlaybackState( PlaybackStateCompat.STATE_PLAYING );
        }
    }


    /**
     * Pausiert die Wiedergabe
     */
    @Override
    public final void onPause ( ) {
        this.pausePlayback( );
    }


    /**
     * Startet die Wiedergabe eines Eintrags anhand seiner ID (mit optionalem Bundle).
     */
    @Override
    public final void onPlayFromMediaId ( final String _mediaId, final Bundle _extras ) {
        // Item anhand der ID ermitteln
        final MediaItem mediaItem = this.getService( ).getContentLoader( ).findItem( _mediaId );
        // An unknown id stops the current playback instead of keeping the old item.
        if ( mediaItem == null ) {
            // Unbekannter Eintrag: Player anhalten
            BaseMediaBrowserService.getPlayer( ).stopPlayback( true, PlaybackStateCompat.STATE_STOPPED );
            return;
        }

        // Playlist initialisieren
        final List< MediaItem > playlist = new ArrayList<>( );

        if ( _extras != null ) {
            // Bei Bedarf Wiedergabeposition angeglichen
            long playbackPosition = _extras.getLong( "playback_position" );
            // -2 asks for the stored resume position; other values are passed to the player
            // unchanged.
            if ( playbackPosition == -2L ) {
                final int playbackPercent = this.getService( ).getContentLoader( ).getPosition( mediaItem, 100 );
                // The item's playback position is used as a duration estimate; the content loader
                // supplies it if that is not positive.
                long duration = mediaItem.getPlaybackPosition( );
                if ( duration <= 0 ) {
                    duration = this.getService( ).getContentLoader( ).getDuration( mediaItem );
                }

                // Abgehört
                if ( ( ( playbackPercent <= 3 ) || ( playbackPercent >= 97 ) ) || ( duration <= 0 ) ) {
                    _extras.putLong( "playback_position", playbackPosition );
                }
                // Anhören
                else {
                    playbackPosition = this.getService( ).getContentLoader( ).getPosition( mediaItem, duration );
                    _extras.putLong( "playback_position", playbackPosition );
                }
            }

            // Playlist vorhanden?
            final ArrayList< String > playlistItems = _extras.getStringArrayList( "playlist" );
            if ( playlistItems != null ) {
                // Ids the content loader cannot resolve are dropped from the playlist without
                // error.
                for ( final String playlistItemId : playlistItems ) {
                    final MediaItem pi = this.getService( ).getContentLoader( ).findItem( playlistItemId );
                    if ( pi != null ) {
                        playlist.add( pi );
                    }
                }
            }
        }

        // Nun abspielen
        BaseMediaBrowserService.getPlayer( ).play( mediaItem, playlist, _extras );
        // Metadata is set before playback starts, so the session shows the item even when only
        // preparing.
        this.updateMetadata( mediaItem );

        // Autoplay?
        if ( ( _extras != null ) && ( _extras.getBoolean( "playback_autoplay", true ) == false ) ) {
            // Wie nun weiter? Sollen wir uns quasi nur "bereit machen"...
            this.onPrepare( );
        }
        // ... oder sofort starten
        else {
            this.onPlay( );
        }
    }


    /* (nicht-Javadoc)
     * @see android.support.v4.media.session.MediaSessionCompat.Callback#onPrepareFromMediaId(java.lang.String, android.os.Bundle)
     */
    @Override
    public final void onPrepareFromMediaId ( final String _mediaId, final Bundle _extras ) {
        super.onPrepareFromMediaId( _mediaId, _extras );
    }


    /**
     * Vorbereiten der Wiedergabe (ohne Abspielen zu beginnen)
     */
    @Override
    public final void onPrepare ( ) {
        // Prepares as paused: focus, session and noisy receiver are set up, but the player is not
        // resumed.
        if ( this.requestAudioFocus( ) ) {
            // Service starten
            this.getService( ).startPlaybackService( );

            // Session aktiv?
            this.getService( ).getSession( ).setActive( true );

            // Registrierung so, dass das Ausstecken des Kopfhörers erkannt wird
            this.getService( ).registerReceiver( this.getService( ).getNoisyReceiver( ), PlayerBecomingNoisyReceiver.NOISY_FILTER );

            // Vordergrund-Status aktualisieren
            this.getService( ).updateForeground( false );

            // Zum Schluß noch state aktualisieren
            this.getService( ).updatePlaybackState( PlaybackStateCompat.STATE_PAUSED );
        }
    }


    /* (nicht-Javadoc)
     * @see android.support.v4.media.session.MediaSessionCompat.Callback#onSetPlaybackSpeed(float)
     */
    @Override
    public final void onSetPlaybackSpeed ( final float _speed ) {
        BaseMediaBrowserService.getPlayer( ).setSpeed( _speed );
    }


    /* (nicht-Javadoc)
     * @see android.support.v4.media.session.MediaSessionCompat.Callback#onSkipToNext()
     */
    @Override
    public final void onSkipToNext ( ) {
        this.skipToNext( );
    }


    /* (nicht-Javadoc)
     * @see android.support.v4.media.session.MediaSessionCompat.Callback#onSkipToPrevious()
     */
    @Override
    public final void onSkipToPrevious ( ) {
        this.skipToPrevious( );
    }


    /* (nicht-Javadoc)
     * @see android.support.v4.media.session.MediaSessionCompat.Callback#onRewind()
     */
    @Override
    public final void onRewind ( ) {
        this.rewind( );
    }


    /* (nicht-Javadoc)
     * @see android.support.v4.media.session.MediaSessionCompat.Callback#onFastForward()
     */
    @Override
    public final void onFastForward ( ) {
        this.fastForward( );
    }


    /**
     * Wechselt weiter
     */
    private boolean fastForward ( ) {
        // 15000 ms forward; passing the duration with a next track skips to it.
        return this.seekAndPlay( BaseMediaBrowserService.getPlayer( ).getCurrentPosition( ) + 15000 );
    }


    /* (nicht-Javadoc)
    * @see android.support.v4.media.session.MediaSessionCompat.Callback#onSeekTo(long)
    */
    @Override
    public final void onSeekTo ( final long _position ) {
        this.seekAndPlay( _position );
    }


    /**
     * Stop
     */
    @Override
    public final void onStop ( ) {
        this.stopPlayback( );
    }
}
