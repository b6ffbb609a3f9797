/*
 * Builds an HTML fragment listing the free space on each storage volume off the UI thread, and
 * posts it on the EventBus as "evStorageCalculationsDone". Each volume gives one line from the
 * internal or the external template, followed by "<br/>".
 */
package com.obnomex.munchenmerkur;

import android.app.Activity;
import android.os.AsyncTask;

import com.obnomex.events.EventBus;
import com.obnomex.base.Storage;
import com.obnomex.base.StorageVolume;
import com.obnomex.util.FileUtil;

import de.wr.epaper.android.R;

import java.lang.ref.WeakReference;

public final class StorageCalculationTask extends AsyncTask {

	String result;

	private final WeakReference<Activity> activityRef;

	public StorageCalculationTask(Activity a) {
		super();
		this.activityRef = new WeakReference<Activity>(a);
	}

	private Void computeStorageInfo() {

		try {

			// Reset first, so a finished activity or any exception posts an empty string instead
			// of stale text.
			result = "";

			Activity context = activityRef.get();

			// The activity only supplies resources; without a live one nothing is computed.
			if (context == null || context.isFinishing() || context.isDestroyed()) {
				return null;
			}

			final String am_template = context.getResources().getString(R.string.feedbackMailBodyFreeInternalSpaceTemplate);
			final String em_template = context.getResources().getString(R.string.feedbackMailBodyFreeExternalSpaceTemplate);

			final String am_name = context.getResources().getString(R.string.p4pstorageInternalSdcardName);

			StorageVolume[] volumes = Storage.getInstance().getStorageLocations(false);

			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < volumes.length; i++) {
				String label = volumes[i].getLabel();

				String free_info = FileUtil.formatSize(volumes[i].getFreeBytes());

				// A volume counts as internal when its label equals the internal name, ignoring
				// case; every other volume uses the external template. Example: an internal volume
				// plus a card give "<internal line><br/><external line><br/>".
				if (am_name.equalsIgnoreCase(label)) {
					sb.append(String.format(am_template, free_info));

				} else {
					sb.append(String.format(em_template, free_info));
				}
				sb.append("<br/>");
			}

			result = sb.toString();
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	protected final Object doInBackground(Object[] params) {

		return computeStorageInfo();
	}

	@Override
	protected final void onPostExecute(Object unused) {
		// Runs on the UI thread after doInBackground, and the result is posted even when empty.
		EventBus.post("evStorageCalculationsDone", (Object) result);
	}
}
