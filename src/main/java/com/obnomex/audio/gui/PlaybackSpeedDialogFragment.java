/*
 * Bottom sheet or plain dialog holding a seek bar whose positions are indexes into
 * AudioPlayer.getSpeeds. The bar follows the media session: it is refreshed when a controller
 * becomes available, on each playback state change through PlaybackSpeedCallback, and when the
 * fragment is shown again. Moving the bar changes nothing until the touch ends, when the chosen
 * speed goes straight to the service's player. The callback is added through CastHelper in
 * onResume and removed in onPause, and the dialog closes itself when the service has no player.
 */
package com.obnomex.audio.gui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obnomex.audio.CastHelper;
import com.obnomex.audio.ColorIds;
import com.obnomex.audio.ControllerListener;
import com.obnomex.audio.LayoutIds;
import com.obnomex.audio.NotificationIds;
import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.warkiz.widget.IndicatorSeekBar;

public final class PlaybackSpeedDialogFragment extends BaseDialogFragment implements View.OnClickListener, ControllerListener, com.warkiz.widget.OnSeekChangeListener
{
    /**
     * Set by PlaybackSpeedShowListener when the bottom sheet appears; null for the plain dialog.
     */
    protected BottomSheetBehavior sheetBehavior;

    private View rootView;

    private View closeButton;
    private IndicatorSeekBar speedSeekBar;

    /**
     * Built with the fragment and registered only between onResume and onPause.
     */
    private final MediaControllerCompat.Callback mediaCallback = new PlaybackSpeedCallback(this);


    /**
     * Without a controller or playback state the bar is disabled and parked at the default speed
     * index. Otherwise it is enabled and moved to the entry equal to the reported speed; with a
     * list of 0.5, 1.0, 1.5 and a reported 1.5, progress becomes 2. Comparison is exact float
     * equality, so a speed not in the list leaves the progress where it was. The seek bar from
     * onCreateView must exist before this runs.
     */
    void updateSpeedSeekBar(final MediaControllerCompat pController)
    {
        if ((pController == null) || (pController.getPlaybackState() == null))
        {
            this.speedSeekBar.setEnabled(false);
            this.speedSeekBar.setProgress(AudioPlayer.getDefaultSpeedIndex(getContext()));
        }
        else
        {
            this.speedSeekBar.setEnabled(true);

            final float speed = pController.getPlaybackState().getPlaybackSpeed();

            final float[] speeds = AudioPlayer.getSpeeds(getContext());
            for (int i = 0; i < speeds.length; i++)
            {
                if (speeds[i] == speed)
                {
                    this.speedSeekBar.setProgress(i);
                }
            }
        }
    }


    @Override
    public final void onResume()
    {
        super.onResume();

        // dismiss does not return early, so the callback below is still added and onPause removes
        // it again.
        if (BaseMediaBrowserService.getPlayer() == null)
        {
            this.dismiss();
        }

        //register on media session (+cast)
        if (getActivity() != null)
        {
            // Registration needs the activity, so it is skipped while detached.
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
        this.rootView = pInflater.inflate(LayoutIds.dialogPlaybackSpeed, pContainer, false);

        this.closeButton = this.rootView.findViewById(NotificationIds.speedCloseButton);
        this.closeButton.setOnClickListener(this);

        this.speedSeekBar = this.rootView.findViewById(NotificationIds.speedSeekBar);
        // Seek changes arrive here, but only the end of a touch applies a speed.
        this.speedSeekBar.setOnSeekChangeListener(this);

        return this.rootView;
    }


    @Override
    public final void onControllerAvailable(MediaControllerCompat pController)
    {
        // Syncs the bar as soon as the controller is ready, before any state change is reported.
        this.updateSpeedSeekBar(pController);
    }


    /****************
     * Speed Seekbar
     */

    @Override
    public final void onStopTrackingTouch(IndicatorSeekBar seekBar)
    {
        // Progress is used directly as an index into the speed list, so the bar's positions must
        // line up with that list; a progress of 1 sets speeds[1]. The player is taken from the
        // service without a null check, which onResume's dismissal relies on.
        final float[] speeds = AudioPlayer.getSpeeds(getContext());
        final int idx = seekBar.getProgress();

        BaseMediaBrowserService.getPlayer().setSpeed(speeds[idx]);
    }


    @Override
    public final Dialog onCreateDialog(Bundle pSavedInstance)
    {
        // Resource flag choosing a bottom sheet or a plain dialog; only the bottom sheet gets the
        // show listener, which casts to BottomSheetDialog.
        final boolean useBottomSheet = getResources().getBoolean(ColorIds.speedDialogAsBottomSheet);

        final Dialog dlg = useBottomSheet ?
                new BottomSheetDialog(getContext(), getTheme()) :
                super.onCreateDialog(pSavedInstance);

        if (useBottomSheet)
        {
            dlg.setOnShowListener(new PlaybackSpeedShowListener(this));
        }

        // The key listener returns false, so keys keep their default dialog handling.
        dlg.setOnKeyListener(new PlaybackSpeedKeyListener(this));

        return dlg;
    }

    @Override
    public final void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        // When shown again, the bar is re-read from the activity's current controller rather than
        // waiting for the next state change.
        if (!hidden)
        {
            updateSpeedSeekBar(MediaControllerCompat.getMediaController(getActivity()));
        }
    }


    @Override
    public final void onClick(View pSource)
    {
        // Only the close button is handled here; speed changes come through the seek bar listener.
        if (pSource == this.closeButton)
        {
            this.dismiss();
        }
    }

}
