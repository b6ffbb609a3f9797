/*
 * Background task that asks the cloud bookmark manager whether the article at a given list index
 * is bookmarked, then sets the activity's bookmark button to match on the UI thread.
 */
package com.obnomex.munchenmerkur;

import android.os.AsyncTask;

import com.obnomex.base.AppConfig;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.media.ArticleJsonMedia;

final class CheckBookmarkTask
        extends AsyncTask<Integer, Void, Boolean> {

    final PdfAVActivity activity;
    private int itemIndex;
    private int publicationId, issueId;
    private String articleKey;

    CheckBookmarkTask(final PdfAVActivity activity) {
        super();
        this.activity = activity;
        this.itemIndex = -1;
        this.publicationId = this.issueId = -1;
        this.articleKey = "";

    }

    @Override
    protected final Boolean doInBackground(
            final Integer... params) {
        try {
            if (AppConfig.cloudBookmarksEnabled) {
                // params[0] indexes the activity's article list; any error, or cloud bookmarks
                // being disabled, falls through to FALSE.
                this.itemIndex = params[0];
                final ArticleJsonMedia item = (ArticleJsonMedia) this.activity.articles.get(this.itemIndex);
                this.publicationId = this.activity.getGroupId();
                this.issueId = this.activity.getIssueId();
                this.articleKey = item.getArticleId();

                return CloudBookmarkManager.getInstance().hasAvBookmark(
                        this.publicationId,
                        this.issueId,
                        this.articleKey
                );
            }

        } catch (Throwable e) {
        }
        return Boolean.FALSE;
    }

    @Override
    protected final void onPostExecute(final Boolean result) {
        // Runs on the UI thread, so the button is touched here and not in doInBackground.
        this.activity.bookmarkButton.setActivated(result);
    }
}
