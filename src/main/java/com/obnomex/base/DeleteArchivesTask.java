/*
 * Removes archived issues in the background. It marks them in the archive store, reloads the
 * bitmap cache, drops them from the store and the issue manager, then deletes each issue's
 * download and cached bitmap group. A given progress dialog is shown before the work and dismissed
 * afterwards, and then the evArchivDeleteTaskDone event is posted with the same list.
 */
package com.obnomex.base;

import android.app.Dialog;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.cache.BitmapCache;

import java.util.Collection;
import java.util.Vector;

public class DeleteArchivesTask extends CompatAsyncTask {

	protected Dialog progressDialog = null;
	protected TaskListener listener = null;

	protected Vector<PdfDocument> archives;

	protected boolean removeLocal;

	// The flag argument is ignored; local removal always stays off.
	private DeleteArchivesTask(Collection<PdfDocument> toReload, Dialog dialog,
			boolean deleteArchives) {
		this.progressDialog = dialog;
		// Copies the collection, so later changes made by the caller do not reach the task.
		this.archives = new Vector<PdfDocument>(toReload);
		this.removeLocal = false;
	}

	public DeleteArchivesTask(Collection<PdfDocument> toReload, Dialog dialog) {
		this(toReload, dialog, false);
	}

	protected Void deleteInBackground() {
		App.getInstance().getArchStore().setMarked(archives, removeLocal);
		if (BitmapCache.getInstance() != null) {
			BitmapCache.getInstance().load();
		}
		App.getInstance().getArchStore().removeIssues(archives);
		App.getInstance().getIssueManager().removeIds(archives);
		for (int i = 0; i < archives.size(); i++) {
			// Failures for one issue are swallowed, so the remaining issues are still deleted.
			try {

				PdfDocument doc = archives.get(i);
				App.getInstance().createDownload(doc).delete();
				if (BitmapCache.getInstance() != null) {
					BitmapCache.getInstance().removeGroup(doc.getId());
				}
			} catch (Throwable t) {
			}
		}
		return null;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return deleteInBackground();
	}

	@Override
	protected void onPostExecute(Object result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		EventBus.post("evArchivDeleteTaskDone", archives);
	}

	@Override
	protected void onPreExecute() {
		if (progressDialog != null) {
			progressDialog.show();
		}
	}
}
