/*
 * Wraps a single name string that is exposed through a getter.
 */
package com.obnomex.p4p.account;

public final class NamedItem
{
	private String	name;

	public final String getName()
	{
		return name;
	}
}
