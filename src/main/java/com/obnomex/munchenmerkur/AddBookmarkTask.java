/*
 * Background task that stores a cloud bookmark for one article of the activity's list, then
 * updates the bookmark button on the UI thread. doInBackground records the publication, issue and
 * article ids it used, so onPostExecute can query the same bookmark. All cloud work is skipped
 * when cloud bookmarks are disabled.
 */
package com.obnomex.munchenmerkur;

import android.os.AsyncTask;

import com.obnomex.base.AppConfig;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.media.ArticleJsonMedia;

import de.wr.epaper.android.R;

final class AddBookmarkTask
        extends AsyncTask<Integer, Void, Boolean> {
    final PdfAVActivity activity;
    private int itemIndex;
    private int publicationId, issueId;
    private String articleKey;

    AddBookmarkTask(final PdfAVActivity activity) {
        super();
        this.activity = activity;
        // -1 and the empty key mark that no article has been resolved yet.
        this.itemIndex = -1;
        this.publicationId = this.issueId = -1;
        this.articleKey = "";
    }

    @Override
    protected final Boolean doInBackground(
            final Integer... params) {
        try {
            if (AppConfig.cloudBookmarksEnabled) {
                // params[0] is the index into the activity's article list; an index out of range
                // or an item of another type throws and is swallowed.
                this.itemIndex = params[0];
                final ArticleJsonMedia item = (ArticleJsonMedia) this.activity.articles.get(this.itemIndex);
                this.publicationId = this.activity.getGroupId();
                this.issueId = this.activity.getIssueId();
                this.articleKey = item.getArticleId();

                CloudBookmarkManager.getInstance().setAvBookmark(
                        this.publicationId,
                        this.issueId,
                        this.articleKey
                );
            }

        } catch (Throwable e) {
        }
        return false;
    }

    @Override
    protected final void onPostExecute(final Boolean result) {
        // The button state is read back from the manager rather than assumed, so it shows whether
        // the bookmark exists after the call.
        if (AppConfig.cloudBookmarksEnabled)
            this.activity.bookmarkButton.setActivated(
                    CloudBookmarkManager.getInstance().hasAvBookmark(
                            this.publicationId,
                            this.issueId,
                            this.articleKey)
            );

        if (result)
            this.activity.showMessageDialog(
                    0,
                    R.string.pdf_merk_added,
                    0,
                    null);
    }
}
