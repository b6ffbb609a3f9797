/*
 * A search results activity whose cloud action casts the entry's payload to CloudBookmark and asks
 * the fragment's P4PActivity to open it. The constructor installs a BookmarkSource bound to this
 * activity.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.base.P4PActivity;
import com.obnomex.base.P4PFragment;
import com.obnomex.p4p.cloud.CloudBookmark;

/**
 * Handles result entries: every entry is treated as a CloudBookmark.
 */
public abstract class TMGSBaseActivity extends SearchResultsBase {

	@Override
	public boolean handleCloudAction(P4PFragment fragment, ResultEntry entry) {

		return ((P4PActivity) fragment.getActivity()).openCloudItem((CloudBookmark) entry.getPayload());
	}

	public TMGSBaseActivity() {
		bookmarkProvider = new BookmarkSource(this);
	}

}
