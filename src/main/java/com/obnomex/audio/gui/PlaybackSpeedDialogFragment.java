package com.obnomex.audio.gui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.obnomex.audio.CastHelper;
import com.obnomex.audio.ColorIds;
import com.obnomex.audio.ControllerListener;
import com.obnomex.audio.LayoutIds2;
import com.obnomex.audio.NotificationIds;
import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.warkiz.widget.IndicatorSeekBar;

/**
 * Speed picker whose seek bar follows the session's reported speed and writes the chosen index
 * back to the player.
 */
public final class PlaybackSpeedDialogFragment extends BaseDialogFragment implements View.OnClickListener, ControllerListener, com.warkiz.widget.h
{
    protected BottomSheetBehavior sheetBehavior;

    private View rootView;

    private View closeButton;
    private IndicatorSeekBar speedSeekBar;

    private final android.support.v4.media.session.g mediaCallback = new PlaybackSpeedCallback(this);


    void updateSpeedSeekBar(final MediaControllerCompat pController)
    {
        // Without a controller or playback state, the bar is disabled and parked on the default
        // speed.
        if ((pController == null) || (pController.b() == null))
        {
            this.speedSeekBar.setEnabled(false);
            this.speedSeekBar.a(AudioPlayer.getDefaultSpeedIndex(m()));
        }
        else
        {
            this.speedSeekBar.setEnabled(true);

            final float speed = pController.b().c();

            final float[] speeds = AudioPlayer.getSpeeds(m());
            // Exact float matching. When nothing matches, the bar keeps its last position; there
            // is no break, so duplicate speeds select the last match.
            for (int i = 0; i < speeds.length; i++)
            {
                if (speeds[i] == speed)
                {
                    this.speedSeekBar.a(i);
                }
            }
        }
    }


    @Override
    public final void C()
    {
        super.C();

        // With no player the dialog is dismissed, but the method still goes on to register the
        // callback.
        if (BaseMediaBrowserService.getPlayer() == null)
        {
            this.c();
        }

        //register on media session (+cast)
        if (o() != null)
        {
            CastHelper.addCallback(o(), this, mediaCallback);
        }
    }

    @Override
    public final void D()
    {
        super.D();

        //unregister from cast & media session
        CastHelper.removeCallback(o(), this, mediaCallback);
    }

    @Override
    public final View a(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstance)
    {
        this.rootView = pInflater.inflate(LayoutIds2.dialogPlaybackSpeed, pContainer, false);

        this.closeButton = this.rootView.findViewById(NotificationIds.speedCloseButton);
        this.closeButton.setOnClickListener(this);

        this.speedSeekBar = this.rootView.findViewById(NotificationIds.speedSeekBar);
        this.speedSeekBar.a(this);

        return this.rootView;
    }


    @Override
    public final void onControllerAvailable(MediaControllerCompat pController)
    {
        this.updateSpeedSeekBar(pController);
    }


    /****************
     * Speed Seekbar
     */

    @Override
    public final void a(IndicatorSeekBar seekBar)
    {
        final float[] speeds = AudioPlayer.getSpeeds(m());
        final int idx = seekBar.d();

        // The seek bar index is used directly on the speed table, so the bar's tick count must
        // match getSpeeds; a mismatch would go out of range.
        BaseMediaBrowserService.getPlayer().setPlaybackSpeed(speeds[idx]);
    }


    @Override
    public final Dialog c(Bundle pSavedInstance)
    {
        final boolean useBottomSheet = q().getBoolean(ColorIds.speedDialogAsBottomSheet);

        final Dialog dlg = useBottomSheet ?
                new com.google.android.material.bottomsheet.f(m(), f()) :
                super.c(pSavedInstance);

        if (useBottomSheet)
        {
            dlg.setOnShowListener(new PlaybackSpeedShowListener(this));
        }

        dlg.setOnKeyListener(new PlaybackSpeedKeyListener(this));

        return dlg;
    }

    @Override
    public final void c(boolean hidden)
    {
        super.c(hidden);

        if (!hidden)
        {
            // Resyncs when the dialog becomes visible again, since state changes are not tracked
            // while hidden.
            updateSpeedSeekBar(MediaControllerCompat.a(o()));
        }
    }


    @Override
    public final void onClick(View pSource)
    {
        if (pSource == this.closeButton)
        {
            this.c();
        }
    }

}
