/*
 * Once a session for a product group has loaded, starts a probe subscription for that group's
 * latest document with the loaded session, passing false as the last flag.
 */
package com.obnomex.pdftest;

import com.obnomex.base.Result;
import com.obnomex.base.Session;
import com.obnomex.base.SessionLoadListener;
import com.obnomex.p4p.account.ProductGroup;

final class ArticleLoadListener implements SessionLoadListener {
	final PdfTestApp app;
	final ProductGroup article;

	ArticleLoadListener(
			PdfTestApp app,
			ProductGroup group) {
		this.app = app;
		this.article = group;
	}

	@Override
	public final void onLoaded(Result<Session> aResult) {
		app.createProbeAbo(article.getLatestDocument(), aResult.payload, false);
	}
}
