/*
 * Provides the handler for the push-settings failure alert: on click it re-enables the news
 * switch, unless the returned request reports an in-app value of -1.
 */
package com.obnomex.munchenmerkur;

import android.content.DialogInterface;

import com.obnomex.p4p.c.ChannelRequest;

final class PushSettingFailedListener implements DialogInterface.OnClickListener {
	final PushSettingsDialog dialog;
	final ChannelRequest pushSettings;
	
	PushSettingFailedListener(final PushSettingsDialog dialog, final ChannelRequest settings) {
		this.dialog = dialog;
		this.pushSettings = settings;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// -1 keeps the switch disabled; any other value, including 0 and 1, enables it.
		if (pushSettings.getInApp() == -1) {
			this.dialog.newsSwitch.setEnabled(false);
		}
		else {
			this.dialog.newsSwitch.setEnabled(true);
		}
	}
}
