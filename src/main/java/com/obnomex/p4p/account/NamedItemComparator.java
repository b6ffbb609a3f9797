/*
 * Orders NamedItem objects by getName. A fresh Collator is fetched on every compare, so a change
 * of default locale takes effect at once.
 */
package com.obnomex.p4p.account;

import java.text.Collator;
import java.util.Comparator;

final class NamedItemComparator implements Comparator<NamedItem>
{
	@Override
	public final int compare(NamedItem paramT1, NamedItem paramT2)
	{
		// Compares by locale-aware collation of names under the default locale, not by raw
		// character order.
		return Collator.getInstance().compare(paramT1.getName(), paramT2.getName());
	}
}
