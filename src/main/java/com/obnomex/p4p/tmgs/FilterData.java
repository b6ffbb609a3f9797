/*
 * Source of the issue groups, date bounds and optional range limit that the filter popups are
 * built from.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.account.ProductGroup;

import java.util.Date;
import java.util.List;

public interface FilterData {

	
	List<ProductGroup> getIssueGroups();

	Date getStartDate();
	
	Date getEndDate();
	
	String getRangeLimit();
	
}
