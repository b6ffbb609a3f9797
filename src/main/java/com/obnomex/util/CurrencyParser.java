/*
 * Turns a price string such as "12,50 €" into a PriceValue: the first whitespace token, with a
 * comma read as the decimal point, is the amount; the last token is the symbol, which the table
 * maps to a currency code.
 */
package com.obnomex.util;

public final class CurrencyParser
{
	/**
	 * Each row starts with the code and then lists its symbols; the code itself also matches.
	 */
	private static final String[][] currencyTable =
	{
		{ "BGN", "Lv", "лв." },
		{ "CHF" },
		{ "CZK", "Kč", "Кч" },
		{ "DKK", "Dkr", "kr" },
		{ "EUR", "€" },
		{ "GBP", "£", "GB£", "£UK" },
		{ "HUF", "Ft" },
		{ "NOK", "kr", "NKr" },
		{ "PLN", "zł", "zl", "зл" },
		{ "RON", "L" },
		{ "RUB", "руб.", "Руб.", "рас. руб." },
		{ "SEK", "kr" },
		{ "USD", "$US", "US$", "$" }
	};
	
	public static PriceValue parsePrice(String priceStr)
	{
		try
		{
			String[] parse = priceStr.split("\\s");
			PriceValue prc = new PriceValue();
			
			prc.amount = Double.parseDouble(parse[0].replace(',', '.'));
			prc.symbol = parse[parse.length - 1];
			
			prc.currencyCode = "---";
			
			// First matching row wins
			search:
			for(int i = 0; i < currencyTable.length; i++)
			{
				for(int j = 0; j < currencyTable[i].length; j++)
				{
					// Symbols shared by several rows resolve by row order, so "kr" always yields
					// DKK.
					if(currencyTable[i][j].equals(prc.symbol))
					{
						prc.currencyCode = currencyTable[i][0];
						break search;
					}
				}
			}

			return prc;
		}
		catch (Throwable t)
		{
			// Null input or an unparsable amount returns null; a leading space, for example, makes
			// the first token empty.
			return null;
		}
	}
}
