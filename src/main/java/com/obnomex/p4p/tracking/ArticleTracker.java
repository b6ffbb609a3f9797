/*
 * Base for article trackers that time how long an article stays open: switchArticle restarts the
 * timer for a new index and first sends open_article for the previous one, with the fields for
 * each index supplied by the subclass.
 */
package com.obnomex.p4p.tracking;

import com.obnomex.analytics.Analytics;
import com.obnomex.p4p.media.Media;

public abstract class ArticleTracker {
	protected int currentArticleId;
	protected long openedAt;

	public ArticleTracker() {
		currentArticleId = -1;
		openedAt = -1;
	}

	public void sendOpenEvent() {
		Analytics.getInstance().trackEventWithParams(
				"open_article",
				getArticleId(currentArticleId),
				getDocumentId(currentArticleId),
				getResort(currentArticleId) != null ? getResort(currentArticleId).toUpperCase() : "",
				getTitle(currentArticleId),
				openedAt / 1000L,
				String.valueOf(System.currentTimeMillis() - openedAt),
				0,
				0);
	}

	public void switchArticle(int nextArticleIndex) {
		// No event is sent on the first switch or when the index is unchanged, but the timer still
		// restarts.
		if (currentArticleId != -1 && currentArticleId != nextArticleIndex && openedAt != -1) {
			sendOpenEvent();
		}

		openedAt = System.currentTimeMillis();
		currentArticleId = nextArticleIndex;
	}

	public abstract void trackShare(Media article);

	public abstract String getArticleId(int articleIndex);

	public abstract int getDocumentId(int articleIndex);

	public abstract String getResort(int articleIndex);

	public abstract String getTitle(int articleIndex);
}
