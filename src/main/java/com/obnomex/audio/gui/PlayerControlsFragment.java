/*
 * Abstract mini player bar that shows the current item's title, subtitle and progress with play,
 * pause, stop and a more button. It starts hidden; PlayerControlsCallback fills its
 * package-private views and makes it visible once metadata arrives. The callback is registered
 * through CastHelper in onResume and removed in onPause, and a ready controller replays its
 * current state into the views. Buttons send transport commands to the activity's media
 * controller, and the more button hands off to the subclass through onExtraAction.
 */
package com.obnomex.audio.gui;

import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obnomex.audio.CastHelper;
import com.obnomex.audio.ControllerListener;
import com.obnomex.audio.LayoutIds;
import com.obnomex.audio.NotificationIds;
import com.obnomex.audio.StringIds;

public abstract class PlayerControlsFragment extends Fragment implements View.OnClickListener, ControllerListener
{
    /**
     * Subclass action for the more button; the bar does nothing else on that click.
     */
    public abstract void onExtraAction();

    /**
     * Package-private views written directly by PlayerControlsCallback; all are set in
     * onCreateView.
     */
    View rootView;

    ProgressBar progressBar;

    /**
     * Bound to the view with id closeButton; its click stops playback.
     */
    private View previousButton;
    View moreButton;
    ImageButton playButton;
    ImageButton pauseButton;
    View errorView;
    View controlsRow;
    TextView subtitleView;
    TextView titleView;

    private final MediaControllerCompat.Callback mediaCallback = new PlayerControlsCallback(this);


    /**
     * Tints the play button with the error color and swaps the controls row and more button for
     * the error view; showControls undoes each of these steps.
     */
    final void showError()
    {
        playButton.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), StringIds.errorTint));
        errorView.setVisibility(View.VISIBLE);
        controlsRow.setVisibility(View.INVISIBLE);
        moreButton.setVisibility(View.INVISIBLE);
    }

    final void showControls()
    {
        playButton.setColorFilter(null);
        errorView.setVisibility(View.INVISIBLE);
        controlsRow.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        // Each resume starts from the normal controls, so an error view from before is cleared
        // until the next state says otherwise.
        showControls();

        //register on media session (+cast)
        if (getActivity() != null)
        {
            CastHelper.addCallback(getActivity(), this, mediaCallback);
        }
    }

    @Override
    public final void onPause()
    {
        super.onPause();

        //unregister from cast & media session
        CastHelper.removeCallback(getActivity(), this, mediaCallback);
    }

    @Override
    public final View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstance)
    {
        this.rootView = pInflater.inflate(LayoutIds.fragmentPlayerControls, pContainer, false);

        this.progressBar = rootView.findViewById(NotificationIds.progressBar);

        this.previousButton = rootView.findViewById(NotificationIds.closeButton);
        this.previousButton.setOnClickListener(this);

        this.moreButton = rootView.findViewById(NotificationIds.moreButton);
        this.moreButton.setOnClickListener(this);

        this.playButton = rootView.findViewById(NotificationIds.playButton);
        this.playButton.setOnClickListener(this);

        this.pauseButton = rootView.findViewById(NotificationIds.pauseButton);
        this.pauseButton.setOnClickListener(this);

        this.errorView = rootView.findViewById(NotificationIds.errorView);
        this.controlsRow = rootView.findViewById(NotificationIds.controlsRow);

        this.subtitleView = rootView.findViewById(NotificationIds.controlsSubtitle);
        this.titleView = rootView.findViewById(NotificationIds.titleText);

        // Hidden until the callback receives non-null metadata.
        this.rootView.setVisibility(View.GONE);

        return this.rootView;
    }


    /**
     * Replays state first and metadata second so the views match the session at once; the
     * controller is assumed non-null.
     */
    @Override
    public final void onControllerAvailable(MediaControllerCompat pController)
    {
        //pretend callback just occurred
        this.mediaCallback.onPlaybackStateChanged(pController.getPlaybackState());
        this.mediaCallback.onMetadataChanged(pController.getMetadata());
    }


    @Override
    public void onClick(View pSource)
    {
        if (pSource == this.previousButton)
        {
            // Each transport command assumes the activity has a media controller set, as no null
            // check is made.
            MediaControllerCompat.getMediaController(getActivity()).getTransportControls().stop();
        }
        else if (pSource == this.moreButton)
        {
            this.onExtraAction();
        }
        else if (pSource == this.pauseButton)
        {
            MediaControllerCompat.getMediaController(getActivity()).getTransportControls().pause();
        }
        else if (pSource == this.playButton)
        {
            MediaControllerCompat.getMediaController(getActivity()).getTransportControls().play();
        }
    }
}
