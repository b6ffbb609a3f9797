/*
 * Provides the listener for the news push switch. It sets the in-app flag to the switch state,
 * submits it with the dialog as both callbacks, and stores the preference.
 */
package com.obnomex.munchenmerkur;

import android.widget.CompoundButton;

final class PushNewsCheckListener implements CompoundButton.OnCheckedChangeListener {
	final PushSettingsDialog dialog;

	PushNewsCheckListener(final PushSettingsDialog owner) {
		this.dialog = owner;
	}
	
	@Override
	public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		// Until onChannelsResult has stored a ChannelRequest, toggling the switch changes nothing.
		if (dialog.pushSettings != null) {
			dialog.pushSettings.setInApp(isChecked).submitChannels(dialog, dialog);
			MMApp.getAppPreferencesEditor().putBoolean("prefNewstickerPushEnabled", isChecked).commit();
		}
	}
}
