/*
 * Positive-button handler for the organize screen's delete dialog: it passes the owner's selected
 * items to TmgsManager.saveItems, then ends selection mode.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;

final class ConfirmDeleteListener implements DialogInterface.OnClickListener {
	final OrganizeFragment owner;

	ConfirmDeleteListener(OrganizeFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		TmgsManager.getInstance().saveItems(owner.selected);
		owner.clearSelection();
	}
}
