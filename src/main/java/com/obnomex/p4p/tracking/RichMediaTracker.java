/*
 * Reports a rich_media event when a URL or video annotation is opened in the PDF reader.
 * Subclasses supply the issue id, the resort and the article-link handling. The activity is held
 * weakly, so the tracker does not keep it from being collected.
 */
package com.obnomex.p4p.tracking;

import com.obnomex.analytics.Analytics;
import com.obnomex.p4p.media.ArticleJsonMedia;
import com.obnomex.p4p.media.Media;
import com.obnomex.p4p.media.UrlMedia;
import com.obnomex.p4p.media.VideoMedia;
import com.obnomex.pdf.PdfReaderActivity;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class RichMediaTracker {
	protected WeakReference<PdfReaderActivity> activityRef;

	public RichMediaTracker(PdfReaderActivity activity) {
		activityRef = new WeakReference<>(activity);
	}

	public abstract int getIssueId(Media media);

	public abstract String getResortName(ArticleJsonMedia media);

	public abstract boolean handleLink(Media media, String eventName);

	public final boolean trackOpen(Media media, boolean isForward) {
		if (media == null) {
			return false;
		}

		// Other media types, a missing type or an empty source return false without sending.
		if (!(media instanceof UrlMedia) && !(media instanceof VideoMedia)) {
			return false;
		}

		String type = media.getMediaType();
		if (type == null) {
			return false;
		}

		String url = media.getMediaSource();
		if (url == null || url.length() == 0) {
			return false;
		}

		int pageNumber = media.getPageNumber();
		int wpRmId = -1;

		if (media.getJson() != null) {
			// -1 is sent when the JSON has no rmId.
			wpRmId = media.getJson().optInt("rmId", -1);
		}

		int issueId = getIssueId(media);
		// The resort stays empty unless the activity is alive and an article on the same page
		// gives a non-empty resort.
		String resort = null;

		// take the resort from the first article annotation on the same page that has one
		if (activityRef.get() != null) {
			List<Media> pageMedia = PdfReaderActivity.getAnnotationsForPage(media.getPageIndex());

			if (pageMedia != null) {
				for (Media m : pageMedia) {
					if (m instanceof ArticleJsonMedia) {
						ArticleJsonMedia article = (ArticleJsonMedia) m;

						resort = getResortName(article);

						if (resort != null && resort.length() > 0) {
							break;
						}
					}
				}
			}
		}

		if (resort == null) {
			resort = "";
		}

		// isForward is sent inverted: forward opens send 0, others 1.
		Analytics.getInstance().trackEventWithParams("rich_media",
				type,
				issueId,
				resort != null ? resort.toUpperCase() : resort,
				pageNumber,
				System.currentTimeMillis() / 1000L,
				isForward ? 0 : 1,
				0,
				url,
				wpRmId);

		return true;
	}
}
