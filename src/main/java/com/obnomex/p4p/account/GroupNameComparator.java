/*
 * Orders documents by the name of their product group, using the Collator from FileUtil; getGroup
 * may look the group up on first use.
 */
package com.obnomex.p4p.account;

import java.text.Collator;
import java.util.Comparator;

import com.obnomex.util.FileUtil;

final class GroupNameComparator implements Comparator {
	
	Collator collator = FileUtil.getCollator();
	
	@Override
	public final int compare(Object a, Object b) {
		String s1 = ((PdfDocument)a).getGroup().getName();
		String s2 = ((PdfDocument)b).getGroup().getName();
		return collator.compare(s1, s2);
	}
}
