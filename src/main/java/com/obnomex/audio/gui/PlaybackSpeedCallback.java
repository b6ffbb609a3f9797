/*
 * Media controller callback that, on every playback state change, has the speed dialog re-read its
 * activity's controller and move the speed seek bar to match.
 */
package com.obnomex.audio.gui;

import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

final class PlaybackSpeedCallback extends MediaControllerCompat.Callback
{
    final PlaybackSpeedDialogFragment owner;


    PlaybackSpeedCallback(PlaybackSpeedDialogFragment pOwner)
    {
        super();

        this.owner = pOwner;
    }


    @Override
    public final void onPlaybackStateChanged(final PlaybackStateCompat pState)
    {
        // The passed state is not used; the controller is looked up again so updateSpeedSeekBar
        // applies its own null checks.
        owner.updateSpeedSeekBar(MediaControllerCompat.getMediaController(owner.getActivity()));
    }
}
