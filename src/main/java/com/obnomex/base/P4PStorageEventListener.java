/*
 * Shows unmount dialogs for the activity it was built with, and on register initializes the
 * DownloadManager for the current storage state. register must come first: it sets the active flag
 * that onEvent checks and subscribes to both unmount events. unregister only clears that flag,
 * after which onEvent returns false for everything. The activity is held weakly, so events
 * arriving after it has been collected are dropped.
 */
package com.obnomex.base;

import android.app.Activity;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.resource.Strings;
import com.obnomex.util.download.DefaultZipCache;
import com.obnomex.util.download.DownloadManager;

import java.lang.ref.WeakReference;

public final class P4PStorageEventListener implements EventListener {

	protected boolean active;
	protected WeakReference<Activity> activityRef;

	// Unmount dialog
	protected String mainTitle;
	/**
	 * Optional overrides for the dialog texts; when one is null, onEvent falls back to the string
	 * resource. mainMessage serves both unmount events.
	 */
	protected String primaryTitle;
	protected String mainMessage;
	protected String primaryStorageDetail;

	protected P4PStorageEventListener(final Activity activity) {
		activityRef = new WeakReference<Activity>(activity);
	}

	public void register() {

		active = true;

		EventBus.register("evP4PStorageMainStorageUnmounted", this);
		EventBus.register("evP4PStoragePrimaryStorageUnmounted", this);

		// With storage ready and a DefaultZipCache in place, the DownloadManager is reinitialized
		// on the saved primary volume before evAppInitDone is posted. The post is skipped while
		// the app state is null.
		if (Storage.isStorageReady()) {
			if (DownloadManager.getInstance() instanceof DefaultZipCache) {
				final StorageVolume primary = Storage.getInstance().getSavedStorage(true);
				DownloadManager.initWithPrimaryStorage2(App.getInstance()
												.getApplicationContext(), primary);

				final AppState ap = App.getInstance().getAppState();
				if (ap != null)
					EventBus.post("evAppInitDone", ap);
			}
			if (Storage.storageDialog != null)
				Storage.storageDialog.dismiss();
		} else {
			// Without ready storage, the DownloadManager is initialized with a null volume, and
			// app init is still announced.
			DownloadManager.initWithPrimaryStorage2(App.getInstance()
											.getApplicationContext(), null);
			final AppState ap = App.getInstance().getAppState();
			if (ap != null)
				EventBus.post("evAppInitDone", ap);
		}
	}

	@Override
	public boolean onEvent(final String event, final Object param) {

		if (!active)
			return false;

		final Activity activity;
		String title;
		String msg, details;

		if (event.equals("evP4PStorageMainStorageUnmounted")) {

			activity = activityRef.get();
			if (activity == null)
				return false;

			title = mainTitle != null ? mainTitle : activity
					.getString(Strings.storage_main_unmounted_title);
			msg = mainMessage != null ? mainMessage : activity
					.getString(Strings.storage_unmounted_message);
			Storage.showDialog(activity, title, msg, null);
		} else if (event
				.equals("evP4PStoragePrimaryStorageUnmounted")) {
			activity = activityRef.get();

			if (activity == null)
				return false;

			title = primaryTitle != null ? primaryTitle : activity
					.getString(Strings.storage_primary_unmounted_title);
			msg = mainMessage != null ? mainMessage : activity
					.getString(Strings.storage_unmounted_message);
			details = primaryStorageDetail != null ? primaryStorageDetail
					: activity.getString(Strings.storage_primary_unmounted_detail);

			Storage.showDialog(activity, title, msg, details);
		}

		// Inactive calls have already returned, so this is true for every other event, including
		// unrelated ones.
		return active;
	}

	public void unregister() {
		active = false;
	}
}
