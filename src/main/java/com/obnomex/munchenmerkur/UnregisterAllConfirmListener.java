/*
 * Provides the positive button of the unregister-all confirmation: it shows the busy state, then
 * starts a FlagCheckTask for DeviceSettings value 11, with AppIdDialog.onFlagChecked receiving the
 * result and ending the busy state.
 */
package com.obnomex.munchenmerkur;

import android.content.DialogInterface;

import com.obnomex.base.DeviceSettings;
import com.obnomex.base.FlagCheckTask;

final class UnregisterAllConfirmListener implements DialogInterface.OnClickListener {
	final AppIdDialog dialog;

	UnregisterAllConfirmListener(final AppIdDialog owner) {
		this.dialog = owner;
	}
	
	@Override
	public final void onClick(final DialogInterface confirmDialog, final int which) {
		((MainActivity) dialog.settings.getActivity()).onRecycle();
		final FlagCheckTask task = new FlagCheckTask(DeviceSettings.getInstance().getValue(11, (String) null), dialog);
		task.execute((Void) null);
	}
}
