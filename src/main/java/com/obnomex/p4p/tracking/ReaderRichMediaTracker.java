/*
 * Reports article-link events for the PDF reader and supplies issue ids and resort names to the
 * rich-media tracker. Issue ids come from the reader activity while it is still alive, and article
 * fields come from ArticleJsonMedia values, each with fallbacks.
 */
package com.obnomex.p4p.tracking;

import com.obnomex.analytics.Analytics;
import com.obnomex.p4p.media.ArticleJsonMedia;
import com.obnomex.p4p.media.Media;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.FileUtil;

public final class ReaderRichMediaTracker extends RichMediaTracker {
	public ReaderRichMediaTracker(PdfReaderActivity activity) {
		super(activity);
	}

	/**
	 * The activity's id is used only if positive; otherwise a positive article document id, else
	 * -1.
	 */
	@Override
	public final int getIssueId(Media media) {
		// try to get Issue ID from PdfReaderActivity
		if (activityRef.get() != null && activityRef.get().getIssueId() > 0) {
			return activityRef.get().getIssueId();
		}
		if (media instanceof ArticleJsonMedia) {
			ArticleJsonMedia article = (ArticleJsonMedia) media;

			int documentId = article.getDocumentId();
			if (documentId > 0) {
				return documentId;
			}
		}
		return -1;
	}

	@Override
	public final String getResortName(ArticleJsonMedia article) {
		String resort = article.getValue("resortTracking");

		// the first non-empty value wins
		if (resort == null || resort.length() <= 0) {
			resort = article.getDepartment();
		}
		if (resort == null || resort.length() <= 0) {
			resort = article.getValue("resort");
		}
		if (resort == null || resort.length() <= 0) {
			resort = article.getValue("subheadline");
		}
		if (resort == null || resort.length() <= 0) {
			resort = article.getValue("ressort");
		}
		if (resort == null || resort.length() <= 0) {
			resort = article.getSection();
		}
		if (resort == null || resort.length() <= 0) {
			resort = article.getBook();
		}
		if (resort == null || resort.length() <= 0) {
			resort = article.getValue("category");
		}

		// Returns null or empty when every source is missing or empty.
		return resort;
	}

	@Override
	public final boolean handleLink(Media media, String eventName) {
		if (media instanceof ArticleJsonMedia) {
			ArticleJsonMedia article = (ArticleJsonMedia) media;

			String articleId = article.getArticleId();
			// An empty article id falls back to the articleId value; only a null result stops the
			// event, so an empty id is still sent.
			if (articleId == null || articleId.length() <= 0) {
				articleId = article.getValue("articleId");
			}

			if (articleId == null) {
				return false;
			}

			int issueId = getIssueId(article);
			String resort = getResortName(article);
			String title = article.getValue("title");

			if (title == null || title.length() <= 0) {
				title = article.getHeadline();
			}

			if (title == null || title.length() <= 0) {
				title = article.getShortTitle();
			}

			if (resort == null) {
				resort = "";
			}

			// The event name gets the suffix "_article", e.g. "share" sends "share_article"; the
			// resort is upper-cased and the title sanitized.
			Analytics.getInstance().trackEventWithParams(eventName + "_article",
					articleId,
					issueId,
					resort != null ? resort.toUpperCase() : resort,
					title != null ? FileUtil.sanitize(title) : title,
					System.currentTimeMillis() / 1000L,
					0,
					0,
					0);

			// True means an event was sent; non-article media or a missing id returns false.
			return true;
		}

		return false;
	}
}
