/*
 * Result holder for CurrencyParser; unmatched prices keep the code "---".
 */
package com.obnomex.util;

public final class PriceValue
{
	public double 	amount;
	public String	symbol;
	public String	currencyCode;
	
	public PriceValue() { this.amount = 0.0D; this.currencyCode = "---"; }
}
