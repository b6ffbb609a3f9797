/*
 * Supplies article fields for an article tracker from a list of media, where each index names a
 * list position. Only ArticleJsonMedia items yield values; other items, or a null list, give empty
 * strings and the fallback document id.
 */
package com.obnomex.p4p.tracking;

import com.obnomex.analytics.Analytics;
import com.obnomex.p4p.media.ArticleJsonMedia;
import com.obnomex.p4p.media.Media;
import com.obnomex.util.FileUtil;

import java.util.List;

public final class ListArticleTracker extends ArticleTracker {
	protected List<Media> items;
	protected int documentId;

	public ListArticleTracker(List<Media> items, int documentId) {
		this.items = items;
		this.documentId = documentId;
	}

	/**
	 * An index outside the list throws from List.get, since only a null list is checked.
	 */
	private ArticleJsonMedia getArticleAt(int articleIndex) {
		if (items != null) {
			Media item = items.get(articleIndex);

			if (item instanceof ArticleJsonMedia) {
				return (ArticleJsonMedia) item;
			}
		}

		return null;
	}

	@Override
	public final void trackShare(Media article) {
		// Sent like the open event, under "share_article", with the share time and no duration.
		// An article that is not in the list sends nothing.
		int articleIndex = items != null ? items.indexOf(article) : -1;

		if (articleIndex < 0) {
			return;
		}

		Analytics.getInstance().trackEventWithParams(
				"share_article",
				getArticleId(articleIndex),
				getDocumentId(articleIndex),
				getResort(articleIndex).toUpperCase(),
				getTitle(articleIndex),
				System.currentTimeMillis() / 1000L,
				0,
				0,
				0);
	}

	@Override
	public final String getArticleId(int articleIndex) {
		ArticleJsonMedia article = getArticleAt(articleIndex);

		return article != null ? article.getArticleId() : "";
	}

	@Override
	public final int getDocumentId(int articleIndex) {
		ArticleJsonMedia article = getArticleAt(articleIndex);
		// The constructor's id wins unless it is -1; then the article's own id is tried, then its
		// JSON document_id. Example: constructor -1, article -1, JSON 42 gives 42, and -1 if all
		// are missing.
		int retVal = documentId;

		if (retVal == -1 && article != null) {
			retVal = article.getDocumentId();

			if (retVal == -1) {
				retVal = article.getJson().optInt("document_id", -1);
			}
		}

		return retVal;
	}

	@Override
	public final String getResort(int articleIndex) {
		ArticleJsonMedia article = getArticleAt(articleIndex);

		if (article != null) {
			// Fields are tried in this order; getValue results only need to be non-null, so an
			// empty value is returned, while the department, section and book must also be
			// non-empty.
			if (article.getValue("resortTracking") != null) {
				return article.getValue("resortTracking");
			} else if (article.getDepartment() != null && !article.getDepartment().isEmpty()) {
				return article.getDepartment();
			} else if (article.getValue("resort") != null) {
				return article.getValue("resort");
			} else if (article.getValue("subheadline") != null) {
				return article.getValue("subheadline");
			} else if (article.getValue("ressort") != null) {
				return article.getValue("ressort");
			} else if (article.getSection() != null && !article.getSection().isEmpty()) {
				return article.getSection();
			} else if (article.getBook() != null && !article.getBook().isEmpty()) {
				return article.getBook();
			} else if (article.getValue("category") != null){
				return article.getValue("category");
			}
		}

		return "";
	}

	@Override
	public final String getTitle(int articleIndex) {
		ArticleJsonMedia article = getArticleAt(articleIndex);

		// The title, headline and short title are tried in turn and the chosen text is sanitized;
		// an empty title value still wins over a headline.
		if (article != null) {
			if (article.getValue("title") != null) {
				return FileUtil.sanitize(article.getValue("title"));
			} else if (article.getHeadline() != null && !article.getHeadline().isEmpty()) {
				return FileUtil.sanitize(article.getHeadline());
			} else if (article.getShortTitle() != null && !article.getShortTitle().isEmpty()) {
				return FileUtil.sanitize(article.getShortTitle());
			}
		}

		return "";
	}
}
