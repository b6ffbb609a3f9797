/*
 * Provides the positive button of the unregister-device confirmation: it shows the busy state,
 * then starts a LogoutTask for DeviceSettings value 11, with AppIdDialog.onLogoutResult receiving
 * the result and ending the busy state.
 */
package com.obnomex.munchenmerkur;

import android.content.DialogInterface;

import com.obnomex.base.DeviceSettings;
import com.obnomex.base.LogoutTask;

final class UnregisterDeviceConfirmListener implements DialogInterface.OnClickListener {
	final AppIdDialog dialog;

	UnregisterDeviceConfirmListener(final AppIdDialog owner) {
		this.dialog = owner;
	}
	
	@Override
	public final void onClick(final DialogInterface confirmDialog, final int which) {
		((MainActivity) dialog.settings.getActivity()).onRecycle();
		final LogoutTask task = new LogoutTask(DeviceSettings.getInstance().getValue(11, (String) null), dialog);
		task.execute((Void) null);
	}
}
