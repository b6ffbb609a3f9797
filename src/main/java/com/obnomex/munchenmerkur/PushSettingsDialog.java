/*
 * Provides a page with two push toggles. The new-issue switch mirrors the primary product's
 * channel subscription in PushChannelManager. The news switch mirrors the in-app flag of a
 * ChannelRequest loaded asynchronously. onResume requests the channels, with this page as both
 * callbacks, and loads the new-issue state. onChannelsResult stores the request and syncs the news
 * switch. onPause asks PushChannelManager to refresh its channels. onRecycle and onReset show and
 * hide the loading view.
 */
package com.obnomex.munchenmerkur;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.p4p.c.ChannelCallback;
import com.obnomex.p4p.c.ChannelRequest;
import com.obnomex.p4p.c.PushManager;
import com.obnomex.pushlib.PushChannelManager;
import com.obnomex.uilib.clouddialog.NavigationPage;
import com.obnomex.util.gui.PictureCallbacks;

import de.wr.epaper.android.R;

final class PushSettingsDialog extends NavigationPage implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ChannelCallback, PictureCallbacks {
	final SettingsFragment settings;
	private View contentView;
	protected SwitchCompat newIssueSwitch;
	protected SwitchCompat newsSwitch;
	/**
	 * While positive, each onCheckedChanged call is swallowed and decrements it. For example, a
	 * value of 1 ignores exactly the next toggle.
	 */
	protected int ignoredCheckCount = 0;
	private View backButton;
	private View loadingView;
	private String screenTitle;
	ChannelRequest pushSettings;
	/**
	 * A single instance is kept so it can be detached and reattached around programmatic updates
	 * in onChannelsResult.
	 */
	private CompoundButton.OnCheckedChangeListener newsSwitchListener = new PushNewsCheckListener(this);
	
	public PushSettingsDialog(final SettingsFragment owner, final Context context) {
		super(context);
		this.settings = owner;
		contentView = LayoutInflater.from(getContext()).inflate(R.layout.sett_push, null);
		backButton = contentView.findViewById(R.id.backBtn);
		backButton.setOnClickListener(this);

		loadingView = contentView.findViewById(R.id.loadingView);
		
		newIssueSwitch = (SwitchCompat) contentView.findViewById(R.id.pushNewIssueSwitch);
		newsSwitch = (SwitchCompat) contentView.findViewById(R.id.pushNewsSwitch);
		newsSwitch.setOnCheckedChangeListener(newsSwitchListener);
	}
	
	@Override
	public final void onChannelsResult(final ChannelRequest result) {
		pushSettings = result;
		// The listener is detached so that setting the switch from the server result does not
		// resubmit the channels or rewrite the preference.
		newsSwitch.setOnCheckedChangeListener(null);
		// Only an in-app value of 1 counts as on; any other value, -1 included, shows the switch
		// off.
		newsSwitch.setChecked(result.getInApp() == 1);
		newsSwitch.setOnCheckedChangeListener(newsSwitchListener);
		
		// The failure alert's listener decides whether the news switch stays usable.
		if (!result.isSuccess()) {
			((MainActivity) settings.getActivity()).showAlertDialog(0, R.string.popPushSettingFailedOnConnection, 0, new PushSettingFailedListener(this, result));
		}
	}

	@Override
	public final View getView() {
		return contentView;
	}

	@Override
	public final void onPause() {
		super.onPause();
		PushChannelManager.getInstance().refreshChannels();
	}

	@Override
	public final void onResume() {
		super.onResume();
		PushManager.getInstance().requestChannels(this, this);
		
		newIssueSwitch.setEnabled(true);

		final boolean enabled = PushChannelManager.getInstance().findChannel(MMApp.getInstance2().getPrimaryProductId()).isSubscribed();
		PushChannelManager.getInstance().findChannel(MMApp.getInstance2().getSecondaryProductId()).isSubscribed();
		newIssueSwitch.setChecked(enabled);
		// The listener is attached after setChecked, so the first load of the stored state does
		// not write it back.
		newIssueSwitch.setOnCheckedChangeListener(this);

		screenTitle = "Einstellungen";
		final SharedPreferences prefs = MMApp.getAppPreferences();
		// The initial-push flag is written and committed only once, the first time it is found
		// unset.
		if (!prefs.getBoolean("shared_pref_InitialPushTracked", false)) {
			MMApp.getAppPreferencesEditor().putBoolean("shared_pref_InitialPushTracked", true).commit();
		}
	}

	@Override
	public final void onReset() {
		loadingView.setVisibility(View.GONE);
	}

	@Override
	public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		// Ignored toggles skip both the channel update and the preference write.
		if (ignoredCheckCount > 0) {
			ignoredCheckCount--;
			return;
		}
		
		if (buttonView == newIssueSwitch) {
			// The subscription and the preference are both written immediately on toggle.
			PushChannelManager.getInstance().findChannel(MMApp.getInstance2().getPrimaryProductId()).setSubscribed(isChecked);
			MMApp.getAppPreferencesEditor().putBoolean("prefNewIssuePushEnabled", isChecked).commit();
		}
	}

	@Override
	public final void onClick(final View v) {
		if (v == backButton) {
			getContainer().pop(true);
			((MainActivity) settings.getActivity()).setLastController(null);
		}
	}

	@Override
	public final void onRecycle() {
		loadingView.setVisibility(View.VISIBLE);
	}

	@Override
	public final void showView() {
		super.showView();
		((MainActivity) settings.getActivity()).setLastController("statePushSettingsView");
	}

}
