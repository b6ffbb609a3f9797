/*
 * Background task that deletes the cloud bookmark of the article at a given list index, then sets
 * the activity's bookmark button from the manager on the UI thread. Both steps are skipped when
 * cloud bookmarks are disabled, and any failure in the background step is swallowed.
 */
package com.obnomex.munchenmerkur;

import android.os.AsyncTask;

import com.obnomex.base.AppConfig;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.media.ArticleJsonMedia;

import de.wr.epaper.android.R;

final class RemoveBookmarkTask
        extends AsyncTask<Integer, Void, Boolean> {

    final PdfAVActivity activity;
    private int itemIndex;
    private int publicationId, issueId;
    private String articleKey;

    RemoveBookmarkTask(final PdfAVActivity activity) {
        super();

        this.activity = activity;
        this.itemIndex = -1;
        // -1 and the empty key mark that no article has been resolved.
        this.publicationId = this.issueId = -1;
        this.articleKey = "";
    }

    @Override
    protected final Boolean doInBackground(
            final Integer... params) {
        try {
            if (AppConfig.cloudBookmarksEnabled) {
                // params[0] indexes the activity's article list; a bad index or an item of another
                // type throws and is swallowed.
                this.itemIndex = params[0];
                final ArticleJsonMedia item = (ArticleJsonMedia) this.activity.articles.get(this.itemIndex);
                final int groupId = this.activity.getGroupId();
                final int currentIssueId = this.activity.getIssueId();
                final String itemArticleId = item.getArticleId();

                CloudBookmarkManager.getInstance().clearAvBookmark(
                        groupId,
                        currentIssueId,
                        itemArticleId
                );
            }

        } catch (Throwable e) {
        }
        return false;
    }

    @Override
    protected final void onPostExecute(final Boolean result) {
        // Runs on the UI thread after doInBackground has returned, and sets the button from a
        // fresh query to the manager.
        if(AppConfig.cloudBookmarksEnabled)
            this.activity.bookmarkButton.setActivated(
                    CloudBookmarkManager.getInstance().hasAvBookmark(
                            this.publicationId,
                            this.issueId,
                            this.articleKey)
            );

        if (result)
            this.activity.showMessageDialog(
                    0,
                    R.string.pdf_merk_removed,
                    0,
                    null);
    }
}
