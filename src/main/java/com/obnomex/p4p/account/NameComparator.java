/*
 * Orders documents by display name using the Collator from FileUtil rather than plain string
 * comparison.
 */
package com.obnomex.p4p.account;

import java.text.Collator;
import java.util.Comparator;

import com.obnomex.util.FileUtil;

final class NameComparator implements Comparator {

	Collator collator = FileUtil.getCollator();

	@Override
	public final int compare(Object a, Object b) {
		String s1 = ((PdfDocument)a).getName();
		String s2 = ((PdfDocument)b).getName();
		return collator.compare(s1, s2);
	}
}
