/*
 * Activity task that, when executed, passes the stored state to the activity's onItemSelected; a
 * null state does nothing.
 */
package com.obnomex.base;

import com.obnomex.util.gui.ActivityTask;

final class ShowIssueTask extends ActivityTask
{
	final P4PActivity activity;
	final AppState issue;

	ShowIssueTask(P4PActivity p4pActivity, AppState state) {
		this.activity = p4pActivity;
		this.issue = state;
	}

	@Override
	protected final void execute() {
		if (this.issue != null) {
			this.activity.onItemSelected(this.issue);
		}

	}
}
