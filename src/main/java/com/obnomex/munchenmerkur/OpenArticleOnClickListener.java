/*
 * Dialog button listener that starts downloading an issue, remembers what to open once access is
 * granted, and then opens the buy screen for that issue.
 */
package com.obnomex.munchenmerkur;

import android.content.DialogInterface;

import com.obnomex.base.App;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.cloud.CloudBookmark;

final class OpenArticleOnClickListener implements DialogInterface.OnClickListener
{
	final MainActivity activity;
	final PdfDocument article;
	final CloudBookmark cloudItem;
	final String source;

OpenArticleOnClickListener(MainActivity activity, PdfDocument article, CloudBookmark cloudItem, String source)
{
	this.activity = activity;
	this.article = article;
	this.cloudItem = cloudItem;
	this.source = source;
}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		App.getInstance().downloadIssue( article );

		// A cloud item of any type other than text_article or av_bookmark is kept as pending
		// access. Otherwise the issue and its source are kept as the pending issue.
		if (cloudItem != null && !(cloudItem.getType().equals( "text_article" )) && !(cloudItem.getType().equals( "av_bookmark" )))
			MMApp.getInstance2().setPendingAccess(cloudItem);
		else
			// remember the article as pending issue
			MMApp.getInstance2().setPendingIssue( article, source );

		// A visible in-app dialog is closed before the buy screen opens in mode 2.
		if (activity.getInappDialog() != null && activity.getInappDialog().isVisible()) activity.navigateBack();

		activity.openBuyFragment( article, source, 2 );
	}
}
