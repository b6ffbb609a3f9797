/*
 * Deletes the given downloaded issues in the background. It first removes them from the archive
 * store and the issue manager as a whole. Then, for each issue, it deletes the files behind its
 * ZipEntry2 download and its cloud bookmarks.
 */
package com.obnomex.munchenmerkur;

import android.app.Dialog;

import com.obnomex.base.App;
import com.obnomex.base.DeleteArchivesTask;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.util.download.ZipEntry2;

import java.util.Collection;

final class RemoveDownloadsTask extends DeleteArchivesTask {

    final DownloadsFragment owner;

    public RemoveDownloadsTask(DownloadsFragment downloads, Collection<PdfDocument> issues, Dialog dialog) {
        super(issues, null);
        this.owner = downloads;
    }

    @Override
    protected final Void deleteInBackground() {
        App.getInstance().getArchStore().removeIssues(this.archives);
        App.getInstance().getIssueManager().removeIds(this.archives);

        // A failure for one issue is caught, so the loop still deletes the rest.
        for (int i = 0; i < this.archives.size(); i++) {
            try {
                PdfDocument doc = this.archives.get(i);
                ZipEntry2 download = App.getInstance().createDownload(doc);
                download.delete();

                CloudBookmarkManager.getInstance().deleteBookmarksForPdf(doc.getId());
            } catch (Throwable t) {
                
            }
        }

        return null;
    }
}
