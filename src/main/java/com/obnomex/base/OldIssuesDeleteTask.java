/*
 * Background cleanup of downloaded issues older than the configured number of days, run only when
 * auto-delete is enabled. A subclass picks the issues; each is dropped from the issue manager, its
 * cloud bookmarks, its bitmap cache group, the archive store and its download entry. The picked
 * list, or null, is then posted on the UI thread as "evOldIssuesAutoDeleteTaskDone".
 */
package com.obnomex.base;

import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.account.IssueStore;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.cache.BitmapCache;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.util.download.ZipEntry2;

import java.util.Date;
import java.util.List;

public abstract class OldIssuesDeleteTask extends CompatAsyncTask {
    private static final String TAG = OldIssuesDeleteTask.class.getSimpleName();

    protected abstract List<PdfDocument> queryOldIssues(Date now, int days);

    private List<PdfDocument> deleteOldIssues() {

        if (!App.getInstance().isAutoDeleteOldIssuesEnabled())
            return null;

        List<PdfDocument> oldIssues;

        try {
            // Passes the current time and the day count; a failing query is logged and treated as
            // nothing to delete.
            oldIssues = this.queryOldIssues(new Date(), App.getInstance().getAutoDeleteOldIssuesDays());
        } catch (Throwable t) {
            Log.e(TAG, "getDocsToRemoveException", t);
            oldIssues = null;
        }

        if (oldIssues != null && !oldIssues.isEmpty()) {

            try {

                final IssueStore store = App.getInstance().getArchStore();

                // Ids of the whole batch are removed before any per-issue cleanup starts.
                App.getInstance().getIssueManager().removeIds(oldIssues);

                for (int i = 0; i < oldIssues.size(); ++i) {

                    final PdfDocument doc = oldIssues.get(i);
                    final ZipEntry2 zipEntry = App.getInstance().createDownload(doc);

                    // Bookmark and bitmap caches are optional singletons and are skipped when
                    // absent.
                    if (CloudBookmarkManager.getInstance() != null) {
                        CloudBookmarkManager.getInstance().deleteBookmarksForPdf(doc.getId());
                    }

                    if (BitmapCache.getInstance() != null) {
                        BitmapCache.getInstance().removeGroup(doc.getId());
                    }

                    store.removeIssue(doc);
                    zipEntry.delete();
                }
            } catch (Throwable t) {
                // An error stops the loop and leaves later issues untouched, yet the full list is
                // still returned.
                Log.e(TAG, "removingOldIssuesException", t);
            }
        }

        return oldIssues;
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return this.deleteOldIssues();
    }

    @Override
    protected void onPostExecute(Object result) {

        List<PdfDocument> deletedDocs = (List<PdfDocument>) result;

        if (deletedDocs != null && !deletedDocs.isEmpty()) {
            Log.i(TAG, deletedDocs.size() + " old issues deleted");
        } else {
            // Null and empty results are both posted as null.
            Log.i(TAG, "No old issues deleted(" + deletedDocs + ")");
            deletedDocs = null;
        }

        EventBus.post("evOldIssuesAutoDeleteTaskDone", deletedDocs);
    }
}
