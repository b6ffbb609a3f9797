/*
 * Handles the choice made in the activity's issue dialog, using the issue, argument and optional
 * callback the activity stored beforehand. Choice 0 needs a network connection and goes to the
 * callback's onDeleteItem or else to handleIssueUpdate; choice 1 goes to onOpenItem or else to
 * openIssueAuto. A used callback is cleared so it fires once.
 */
package com.obnomex.base;

import android.content.DialogInterface;
import android.widget.Toast;

import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.resource.Strings;

final class ConfirmActionClickListener implements DialogInterface.OnClickListener
{
	ConfirmActionClickListener(P4PActivity p4pActivity) {
		this.activity = p4pActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch(which) {
		case 0:
			if (DeviceSettings.isNetworkAvailable()) {
				if (this.activity.pendingCallback == null) {
					PdfDocument issue = this.activity.pendingIssue;
					Object argument = this.activity.pendingArgument;
					P4PActivity.handleIssueUpdate(issue);
				} else {
					this.activity.pendingCallback.onDeleteItem(this.activity.pendingIssue, this.activity.pendingArgument);
					this.activity.pendingCallback = null;
				}
			} else {
				// Without a network nothing is called and the pending callback stays in place.
				Toast.makeText(this.activity.getBaseContext(), Strings.no_network_connection, Toast.LENGTH_LONG).show();
				return;
			}

			return;
		case 1:
			if (this.activity.pendingCallback == null) {
				P4PActivity owner = this.activity;
				PdfDocument issue = owner.pendingIssue;
				Object argument = this.activity.pendingArgument;
				this.activity.openIssueAuto(issue);
			} else {
				this.activity.pendingCallback.onOpenItem(this.activity.pendingIssue, this.activity.pendingArgument);
				this.activity.pendingCallback = null;
			}
		default:
		}
	}

	final P4PActivity activity;
}
