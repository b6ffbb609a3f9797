package com.obnomex.p4p.tmgs;

import com.obnomex.base.P4PActivity;
import com.obnomex.base.P4PFragment;
import com.obnomex.p4p.cloud.CloudBookmark;

/**
 * Handles result entries: a TARGET entry with a target opens it, and every other entry is treated
 * as a CloudBookmark.
 */
public abstract class TMGSBaseActivity extends SearchResultsBase {

	@Override
	public boolean onEntrySelected(P4PFragment fragment, ResultEntry entry) {

		if (entry.getType() == ActionType.TARGET && entry.getTarget() != null)
			return openTarget(entry.getTarget());
		else
			return ((P4PActivity) fragment.o()).openCloudItem((CloudBookmark) entry.getItem());
	}

	/**
	 * Every instance gets its results from a BookmarkSource bound to this activity.
	 */
	public TMGSBaseActivity() {
		resultSource = new BookmarkSource(this);
	}

}
