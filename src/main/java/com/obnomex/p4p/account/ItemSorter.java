/*
 * Holds one shared static NamedItemComparator instance for NamedItem values.
 */
package com.obnomex.p4p.account;

import java.util.Comparator;

public final class ItemSorter
{
	private static Comparator<NamedItem>	nameComparator				= new NamedItemComparator();
}
