/*
 * Provides an alert-button listener that pops the top page of the settings fragment's navigation
 * container, used after a coupon is redeemed to leave the coupon page.
 */
package com.obnomex.munchenmerkur;

import android.content.DialogInterface;

final class NavigationCloseListener implements DialogInterface.OnClickListener {
	final SettingsFragment settings;
	
	NavigationCloseListener(final SettingsFragment owner) {
		this.settings = owner;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		this.settings.navigationContainer.pop(true);
	}

}
