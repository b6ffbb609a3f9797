/*
 * A tracker that does nothing: every hook is empty, so no event is sent and the timing state stays
 * at -1, and the getters return null or 0.
 */
package com.obnomex.p4p.tracking;

import com.obnomex.p4p.media.Media;

public final class NullArticleTracker extends ArticleTracker {

	@Override
	public final void sendOpenEvent() {
	}

	@Override
	public final void switchArticle(int nextArticleIndex) {
	}

	@Override
	public final void trackShare(Media article) {
	}

	@Override
	public final String getArticleId(int articleIndex) {
		return null;
	}

	@Override
	public final int getDocumentId(int articleIndex) {
		return 0;
	}

	@Override
	public final String getResort(int articleIndex) {
		return null;
	}

	@Override
	public final String getTitle(int articleIndex) {
		return null;
	}
}
