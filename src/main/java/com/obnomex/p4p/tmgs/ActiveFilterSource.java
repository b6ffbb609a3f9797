/*
 * Supplies the filter panel's topic data: each getter builds a fresh filter from the TmgsManager
 * settings and returns that filter's start date or its product groups.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.account.ProductGroup;

import java.util.Date;
import java.util.List;

final class ActiveFilterSource extends TopicInfoProvider {
	final OrganizeFragment owner;

	ActiveFilterSource(OrganizeFragment owner) {
		this.owner = owner;
	}

	@Override
	public final Date getStartDate() {
		return TmgsManager.getInstance().getSettings().createFilter().getStartDate();
	}

	@Override
	public final List<ProductGroup> getIssueGroups() {
		return TmgsManager.getInstance().getSettings().createFilter().getGroups();
	}
}
