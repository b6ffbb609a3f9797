/*
 * Media controller callback that writes the mini player's views straight through the
 * package-private fields of PlayerControlsFragment. Metadata decides whether the whole bar is
 * visible and what its title and subtitle show; playback state sets the progress bar and switches
 * between play, pause and the error view. The fields are filled in onCreateView, so callbacks must
 * only arrive after the view exists, as the fragment's onResume registration ensures.
 */
package com.obnomex.audio.gui;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;

final class PlayerControlsCallback extends MediaControllerCompat.Callback
{
    final PlayerControlsFragment owner;

    PlayerControlsCallback(PlayerControlsFragment pOwner)
    {
        super();

        this.owner = pOwner;
    }


    @Override
    public final void onMetadataChanged(final MediaMetadataCompat pMetadata)
    {
        // No metadata or no description hides the whole bar and clears both texts so stale values
        // do not reappear.
        if ((pMetadata == null) || (pMetadata.getDescription() == null))
        {
            owner.rootView.setVisibility(View.GONE);

            owner.titleView.setText(null);
            owner.titleView.setVisibility(View.GONE);

            owner.subtitleView.setText(null);
            owner.subtitleView.setVisibility(View.GONE);
        }
        else
        {
            owner.rootView.setVisibility(View.VISIBLE);

            // Title comes from the description, falling back to the display title key; an empty
            // result hides the title view.
            CharSequence title = pMetadata.getDescription().getTitle();
            if ((title == null) || (title.length() == 0))
            {
                title = pMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
            }
            if ((title == null) || (title.length() <= 0))
            {
                owner.titleView.setText(null);
                owner.titleView.setVisibility(View.GONE);
            }
            else
            {
                owner.titleView.setText(title);
                owner.titleView.setVisibility(View.VISIBLE);
            }

            // The subtitle is read from this custom metadata key only, not from the description;
            // an empty or missing value hides the subtitle view.
            final CharSequence albumArtist = pMetadata.getString("android.media.metadata.DISPLAY_RESSORT");

            if ((albumArtist == null) || (albumArtist.length() <= 0))
            {
                owner.subtitleView.setText(null);
                owner.subtitleView.setVisibility(View.GONE);
            }
            else
            {
                owner.subtitleView.setText(albumArtist);
                owner.subtitleView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onPlaybackStateChanged(final PlaybackStateCompat pState)
    {
        // Position and duration come from the state's extras, not its own position field; a
        // missing position counts as 0 and a missing duration as 1000.
        if ((pState != null) && (pState.getExtras() != null))
        {
            final long currentPos = pState.getExtras().getLong("playbackPosition", 0);
            final long duration = pState.getExtras().getLong("playbackDuration", 1000);

            // Scales the position onto the bar's maximum; for example, 30000 ms of 120000 ms on a
            // max of 100 gives 25. An explicit duration of 0 in the extras leaves the bar at
            // zero.
            final long progress = (duration != 0) ? ((currentPos * owner.progressBar.getMax()) / duration) : 0;

            owner.progressBar.setProgress((int)progress);
        }
        else
        {
            // Without extras, the bar is reset to 0 when there is no state or the state's position
            // is above 0; a state at position 0 or less leaves the bar unchanged.
            if ((pState == null) || (pState.getPosition() > 0))
            {
                owner.progressBar.setProgress(0);
            }
        }

        // An error state shows the error view with the play button; playing shows pause; every
        // other state, including a null state, shows the controls with play.
        if ((pState != null) && (pState.getState() == PlaybackStateCompat.STATE_ERROR))
        {
            owner.showError();
            owner.playButton.setVisibility(View.VISIBLE);
            owner.pauseButton.setVisibility(View.INVISIBLE);
        }
        else if ((pState != null) && (pState.getState() == PlaybackStateCompat.STATE_PLAYING))
        {
            owner.showControls();
            owner.playButton.setVisibility(View.INVISIBLE);
            owner.pauseButton.setVisibility(View.VISIBLE);
        }
        else
        {
            owner.showControls();
            owner.playButton.setVisibility(View.VISIBLE);
            owner.pauseButton.setVisibility(View.INVISIBLE);
        }
    }
}
