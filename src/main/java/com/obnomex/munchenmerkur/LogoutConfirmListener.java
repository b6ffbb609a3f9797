/*
 * Dialog button listener that logs the user out of SSO through the app instance when clicked. It
 * ignores which button was pressed.
 */
package com.obnomex.munchenmerkur;

import android.content.DialogInterface;

final class LogoutConfirmListener implements DialogInterface.OnClickListener {
	final SettingsMenu settingsMenu;

	LogoutConfirmListener(SettingsMenu settingsMenu) {
		this.settingsMenu = settingsMenu;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		MMApp.getInstance2().logoutSso();
	}
}
