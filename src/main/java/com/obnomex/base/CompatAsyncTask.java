/*
 * Starts AsyncTasks on a chosen executor: on API level 10 and below both methods fall back to
 * plain execute(), while newer levels use the app's background executor for executeParallel and
 * the download manager's executor for executeSerial.
 */
package com.obnomex.base;

import android.os.AsyncTask;
import android.os.Build;

import com.obnomex.util.download.DownloadManager;

public abstract class CompatAsyncTask<_PARAMS, _PROGRESS, _RESULT> extends AsyncTask<_PARAMS, _PROGRESS, _RESULT>
{
	public final void executeParallel(_PARAMS... params) {
		if (Build.VERSION.SDK_INT <= 10) {
			super.execute(params);
		} else {
			super.executeOnExecutor(App.getBackgroundExecutor(), params);
		}

	}

	public final void executeSerial(_PARAMS... params) {
		if (Build.VERSION.SDK_INT <= 10) {
			super.execute(params);
		} else {
			super.executeOnExecutor(DownloadManager.getExecutor(), params);
		}

	}
}
