/*
 * Abstract activity that shows PlayerInfoFragment as the full player screen and ties the cast
 * helper to its own lifecycle. Subclasses supply only the media browser service class that
 * CastHelper.init receives. CastHelper is set up in onCreate, connected in onStart, disconnected
 * in onStop, given the volume stream in onResume and released in onDestroy, so each call pairs
 * with one lifecycle step.
 */
package com.obnomex.audio.gui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.audio.CastHelper;
import com.obnomex.audio.LayoutIds;
import com.obnomex.audio.NotificationIds;
import com.obnomex.audio.media.BaseMediaBrowserService;

public abstract class FullPlayerActivity extends AppCompatActivity
{
	/**
	 * Service class handed to CastHelper.init during onCreate, so it must be available before the
	 * activity has finished creating.
	 */
	protected abstract Class<? extends BaseMediaBrowserService> getMediaServiceClass();

	/**
	 * On recreation the fragment manager restores the fragment it already holds, so a new
	 * PlayerInfoFragment is added only on first creation; adding it again would stack a second
	 * player on the container.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//setup layout
		setContentView(LayoutIds.activityFullPlayer);

		//Create fragment
		final PlayerInfoFragment playerFragment = new PlayerInfoFragment();


        //setup cast
        CastHelper.init(this, savedInstanceState, getMediaServiceClass(), null, null);


        //add fragment to layout
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(NotificationIds.fragmentContainer, playerFragment, "fullPlayer").commit();
	}

	@Override
	protected void onDestroy()
	{
        //cleanup cast
        CastHelper.release(this);
	
		// Cast resources are released before the activity's own teardown runs.
		super.onDestroy();
	}


	@Override
	protected void onResume()
	{
		super.onResume();

        CastHelper.setVolumeStream(this);
	}

    @Override
    public void onStart()
    {
        super.onStart();

        //establish connection to media session (+cast)
        CastHelper.connect(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();

    	//disconnect from media session (+cast)
        CastHelper.disconnect(this);
    }
}
