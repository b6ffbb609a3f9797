/*
 * Media controller callback that forwards metadata and playback state changes to
 * PlayerInfoFragment's update methods, which hold all the display logic.
 */
package com.obnomex.audio.gui;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

final class PlayerInfoCallback extends MediaControllerCompat.Callback
{
    final PlayerInfoFragment fragment;


    PlayerInfoCallback(PlayerInfoFragment pFragment)
    {
        super();

        this.fragment = pFragment;
    }


    @Override
    public final void onMetadataChanged(final MediaMetadataCompat pMetadata)
    {
        fragment.updateMetadata(pMetadata);
    }

    @Override
    public final void onPlaybackStateChanged(final PlaybackStateCompat pState)
    {
        fragment.updatePlaybackState(pState);
    }
}
