/*
 * Completes a track's session metadata once Glide has loaded its artwork bitmap.
 * MediaSessionCallback.updateMetadata creates this target with the builder it has already
 * published without art. When the image arrives, the text fields are written again and the bitmap
 * is added as art and display icon. The session is then updated and the notification's foreground
 * state refreshed.
 */
package com.obnomex.audio.media;

import android.graphics.Bitmap;
import android.support.v4.media.MediaMetadataCompat;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.text.SimpleDateFormat;

/**
 * Target from Glide
 */
final class ArtworkTarget extends SimpleTarget< Bitmap > {

    final MediaSessionCallback callback;
    /**
     * The same builder the callback already built into the session, so this target adds to it
     * rather than starting over.
     */
    final MediaMetadataCompat.Builder metadata;
    final MediaItem item;
    final SimpleDateFormat dateFormat;


    ArtworkTarget ( final MediaSessionCallback _serviceRef, final int _width, final int _height, final MediaMetadataCompat.Builder _metadata, final MediaItem _item, final SimpleDateFormat _dateFormat ) {
        // Glide is asked to deliver the bitmap at 500 by 500.
        super( 500, 500 );
        this.callback = _serviceRef;
        this.metadata = _metadata;
        this.item = _item;
        this.dateFormat = _dateFormat;
    }


    @Override
    public final void onResourceReady ( final Bitmap _artwork, final Transition< ? super Bitmap > _p1 ) {
        final Bitmap artwork = _artwork;

        this.metadata.putText( MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, this.item.getTitle( ) );
        this.metadata.putText( MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, this.item.getSubtitle( ) );
        this.metadata.putText( MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, this.item.getDescription( ) );
        this.metadata.putText( MediaMetadataCompat.METADATA_KEY_TITLE, this.item.getTitle( ) );
        this.metadata.putText( MediaMetadataCompat.METADATA_KEY_ARTIST, this.item.getSubtitle( ) );
        // Without a date the date key is left out.
        if ( this.item.getDate( ) != null ) {
            this.metadata.putText( MediaMetadataCompat.METADATA_KEY_DATE, ( CharSequence ) this.dateFormat.format( this.item.getDate( ) ) );
        }
        this.metadata.putText( "android.media.metadata.DISPLAY_RESSORT", this.item.getSection( ) );
        this.metadata.putText( "android.media.metadata.DISPLAY_PARENT_NAME", this.item.getParentName( ) );
        this.metadata.putBitmap( MediaMetadataCompat.METADATA_KEY_ART, artwork );
        this.metadata.putBitmap( MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, artwork );

        // The service hook sees the builder with artwork before it is built and published below.
        this.callback.getService( ).onPlaybackEvent( this.metadata, this.item );

        // Mirrors the end of updateMetadata: publish only if a session exists, then start the
        // foreground notification while playing, otherwise call updateForeground(false).
        if ( this.callback.getService( ).getSession( ) != null ) {
            this.callback.getService( ).getSession( ).setMetadata( this.metadata.build( ) );

            // Notification auf Vordergrund setzen oder seitlich (falls in Pause)
            if ( BaseMediaBrowserService.getPlayer( ).isPlaying( ) ) {
                this.callback.getService( ).startForegroundNotification( );
            } else {
                this.callback.getService( ).updateForeground( false );
            }
        }
    }
}
