/*
 * Full player info panel showing title, subtitle, description, a date and collection line, and the
 * current playback speed. Metadata and state reach it through PlayerInfoCallback, registered via
 * CastHelper in onResume and removed in onPause; a ready controller replays both. While resumed,
 * its info container is attached to the service's player and it listens on the event bus for
 * player errors, shown as an alert. The close button finishes the activity and the speed button
 * opens PlaybackSpeedDialogFragment.
 */
package com.obnomex.audio.gui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.obnomex.audio.CastHelper;
import com.obnomex.audio.ControllerListener;
import com.obnomex.audio.LayoutIds;
import com.obnomex.audio.NotificationIds;
import com.obnomex.audio.StringIds;
import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 */
public final class PlayerInfoFragment extends Fragment implements View.OnClickListener, ControllerListener, EventListener
{
    protected View rootView;

    protected View closeButton;

    protected View speedButton;
    protected TextView speedLabel;

    protected View infoContainer;

    protected TextView artistView;
    protected TextView subtitleView;
    protected TextView titleView;
    protected TextView descriptionView;

    /**
     * Built with the fragment; registered only between onResume and onPause.
     */
    private MediaControllerCompat.Callback mediaCallback = new PlayerInfoCallback(this);


    /**
     * Finds pSpeed in the speed list by exact float equality and shows the label at the same
     * index, so the label array and speed list must line up. With no match the loop ends at
     * speedValues.length; if the label array is no longer than the speed list, that index is out
     * of range and the default speed index is used. E.g. with speeds 0.5, 1.0, 1.5 and three
     * labels, 1.25 ends at 3 and falls back.
     */
    private void updateSpeedLabel(float pSpeed)
    {
        final String[] speeds = getResources().getStringArray(LayoutIds.playbackSpeedLabels);
        final float[] speedValues = AudioPlayer.getSpeeds(getContext());

        int labelIndex = 0;
        for (labelIndex = 0; labelIndex < speedValues.length; labelIndex++)
        {
            if (speedValues[labelIndex] == pSpeed)
            {
                break;
            }
        }

        if ((labelIndex < 0) || (labelIndex >= speeds.length))
        {
            labelIndex = AudioPlayer.getDefaultSpeedIndex(getContext());
        }

        speedLabel.setText(speeds[labelIndex]);
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        //register on media session (+cast)
        if (getActivity() != null)
        {
            CastHelper.addCallback(getActivity(), this, mediaCallback);
        }


        // Assumes the service has a player; the same container is detached in onPause.
        BaseMediaBrowserService.getPlayer().attachView(this.infoContainer);

        //register for errors
        EventBus.register("evAudioPlayerError", this);
    }


	@Override
	public final void onPause()
	{
    	super.onPause();

        //unregister from media session (+cast)
        CastHelper.removeCallback(getActivity(), this, mediaCallback);


        BaseMediaBrowserService.getPlayer().detachView(this.infoContainer);
	}

	@Override
	public final View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstance)
	{
		this.rootView = pInflater.inflate(LayoutIds.fragmentPlayerInfo, pContainer, false);

		this.closeButton = rootView.findViewById(NotificationIds.closeButton);
		this.closeButton.setOnClickListener(this);

        this.speedButton = rootView.findViewById(NotificationIds.speedButton);
        this.speedButton.setOnClickListener(this);

        this.speedLabel = rootView.findViewById(NotificationIds.speedLabel);

        this.artistView = rootView.findViewById(NotificationIds.artistText);
        this.subtitleView = rootView.findViewById(NotificationIds.subtitleText);
        this.titleView = rootView.findViewById(NotificationIds.titleText);
        this.descriptionView = rootView.findViewById(NotificationIds.descriptionText);

        this.infoContainer = this.rootView.findViewById(NotificationIds.infoContainer);

        //initial state
        updateSpeedLabel(1.0f); //standard@media session api

		return this.rootView;
	}


    @Override
    public final void onAttach(Context context)
    {
        super.onAttach(context);
    }


    /*******************************
     * Display
     */

    protected final void updateMetadata(final MediaMetadataCompat pMetadata)
    {
        // No metadata makes the info container invisible, keeping its space, and clears and hides
        // each text view. Text views are null-checked individually so a layout may leave some out;
        // rootView and infoContainer must exist.
        if ((pMetadata == null) || (pMetadata.getDescription() == null))
        {
            this.infoContainer.setVisibility(View.INVISIBLE);

            if (this.artistView != null)
            {
                this.artistView.setText(null);
                this.artistView.setVisibility(View.GONE);
            }

            if (this.subtitleView != null)
            {
                this.subtitleView.setText(null);
                this.subtitleView.setVisibility(View.GONE);
            }

            if (this.titleView != null)
            {
                this.titleView.setText(null);
                this.titleView.setVisibility(View.GONE);
            }

            if (this.descriptionView != null)
            {
                this.descriptionView.setText(null);
                this.descriptionView.setVisibility(View.GONE);
            }

            return;
        }

        // Unlike the branch above, this makes the root view visible; the info container is made
        // visible again as well.
        this.rootView.setVisibility(View.VISIBLE);
        this.infoContainer.setVisibility(View.VISIBLE);

        if (this.artistView != null)
        {
            // The artist line joins an optional formatted date with the collection and resource
            // sort values.
            final CharSequence resSort = pMetadata.getString("android.media.metadata.DISPLAY_RESSORT");
            final CharSequence collection = pMetadata.getString("android.media.metadata.DISPLAY_PARENT_NAME");

            final CharSequence byline = pMetadata.getString(MediaMetadataCompat.METADATA_KEY_DATE);

            // The date string is parsed with the first pattern and rewritten as weekday, day.month
            // year in the default locale; any parse failure is swallowed and leaves s null, so the
            // date part is omitted.
            final SimpleDateFormat fmtStream = new SimpleDateFormat("yyyy-MM-dd'T'h:m:ssZ", Locale.getDefault());
            final SimpleDateFormat fmtStreamLocal = new SimpleDateFormat("EEEE, dd.MM yyyy", Locale.getDefault());

            String s = null;
            if (byline != null)
            {
                try
                {
                    s = fmtStreamLocal.format(fmtStream.parse(byline.toString()));
                }
                catch (Throwable t)
                {
                    //NOP
                }
            }

            // Shape is "date, collection / resSort", or "collection / resSort" without a date; a
            // null collection or resSort is concatenated as the text null, so "X / Y" appears for
            // collection X and resSort Y.
            final String albumArtist =
                    ((s == null) ? "" : (s + ", ")) +
                    collection + " / " + resSort;

            if ((albumArtist == null) || (albumArtist.length() <= 0))
            {
                this.artistView.setText(null);
                this.artistView.setVisibility(View.GONE);
            }
            else
            {
                this.artistView.setText(albumArtist);
                this.artistView.setVisibility(View.VISIBLE);
            }
        }

        if (this.titleView != null)
        {
            // Title comes from the description, falling back to the display title key; empty hides
            // the view.
            CharSequence title = pMetadata.getDescription().getTitle();
            if ((title == null) || (title.length() == 0))
            {
                title = pMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
            }
            if ((title == null) || (title.length() <= 0))
            {
                this.titleView.setText(null);
                this.titleView.setVisibility(View.GONE);
            }
            else
            {
                this.titleView.setText(title);
                this.titleView.setVisibility(View.VISIBLE);
            }
        }

        if (this.subtitleView != null)
        {
            // Subtitle comes from the description, falling back to the display subtitle key; empty
            // hides the view.
            CharSequence subtitle = pMetadata.getDescription().getSubtitle();
            if ((subtitle == null) || (subtitle.length() == 0))
            {
                subtitle = pMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
            }
            if ((subtitle == null) || (subtitle.length() <= 0))
            {
                this.subtitleView.setText(null);
                this.subtitleView.setVisibility(View.GONE);
            }
            else
            {
                this.subtitleView.setText(subtitle);
                this.subtitleView.setVisibility(View.VISIBLE);
            }
        }

        if (this.descriptionView != null)
        {
            // Description text comes from the description, falling back to the display description
            // key; empty hides the view.
            CharSequence description = pMetadata.getDescription().getDescription();
            if ((description == null) || (description.length() == 0))
            {
                description = pMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION);
            }
            if ((description == null) || (description.length() <= 0))
            {
                this.descriptionView.setText(null);
                this.descriptionView.setVisibility(View.GONE);
            }
            else
            {
                this.descriptionView.setText(description);
                this.descriptionView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onControllerAvailable(MediaControllerCompat pController)
    {
        // Replays metadata then state from the ready controller; the controller is assumed
        // non-null.
        this.mediaCallback.onMetadataChanged(pController.getMetadata());
        this.mediaCallback.onPlaybackStateChanged(pController.getPlaybackState());
    }

    protected final void updatePlaybackState(final PlaybackStateCompat pState)
    {
        // A null state shows the label for speed 1, the normal rate.
        updateSpeedLabel((pState != null) ? pState.getPlaybackSpeed() : 1); //standard@media session api
    }

    @Override
    public final boolean onEvent(final String pEvent, final Object pArgs)
    {
        // Events are ignored while the fragment is not resumed or is being removed. Returning
        // false drops the listener; onResume registers it again.
        if (!this.isResumed() || this.isRemoving())
        {
            return false;
        }

        // Only the player error event opens a dialog; other events are ignored but still return
        // true, so the listener stays registered.
        if (pEvent.equalsIgnoreCase("evAudioPlayerError"))
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            // The neutral button has no listener, so it just closes the alert.
            builder.setTitle(StringIds.errorDialogTitle).setMessage(StringIds.errorDialogMessage).setNeutralButton(StringIds.errorDialogOk, null);
            builder.create().show();
        }

        return true;
    }

    @Override
    public final void onClick(View pSource)
    {
        if (pSource == this.closeButton)
        {
            // Close finishes the hosting activity instead of only removing this fragment.
            this.getActivity().finish();
        }
        else if (pSource == this.speedButton)
        {
            // A new speed dialog is created and shown on each click under the tag
            // playerSpeedDialog.
            final PlaybackSpeedDialogFragment dlgSpeed = new PlaybackSpeedDialogFragment();
            dlgSpeed.show(getActivity().getSupportFragmentManager(), "playerSpeedDialog");
        }
    }
}
